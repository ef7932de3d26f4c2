/*
 * Callback that receives a chosen program object to open.
 */
package uncle.cup.project.interfaces;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgram;

public interface IProgramListAdapterCallback {
	public void openProgram(IProgram program);
}
