/*
 * Wraps the programs parsed from one reply, as NewsProgramList does.
 */
package com.taltario.fl1.cr1.backend.interchange.interfaces;

import java.util.List;

public interface IProgramList {
    List<IProgram> getList();
}
