/*
 * Read-only view of one program: its id, start URL, description and timestamps.
 */
package com.taltario.fl1.cr1.backend.interchange.interfaces;

public interface IProgram {
    String getStartUrl();

    String getId();

    String getDescription();

    String getUpdatedTime();

    String getCreatedTime();
}
