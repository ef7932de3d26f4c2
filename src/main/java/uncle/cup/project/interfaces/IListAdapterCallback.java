/*
 * Callbacks a host context implements so list rows can open items and register channels.
 */
package uncle.cup.project.interfaces;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;

public interface IListAdapterCallback {
	public void openProgram(int position);
	public void openChannel(int position);
	public void exeRegisterChannel(IChannel channel);
}
