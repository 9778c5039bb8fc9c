/* Stand-in for the engine's multiplayer side behind com.cs.CSPlayGameActivityMP: see NativeEngine. */
package engine;

import static engine.NativeEngine.call;

import com.cs.CSPlayGameActivityMP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CSPlayGameActivityMP.class)
public class ShadowCSPlayGameActivityMP extends ShadowCSBaseActivity {
	@Implementation
	protected static void mpRoomLoadedAvatar(String id, int width, int height, byte[] rgba) {
		call("mpRoomLoadedAvatar", id, width, height, rgba);
	}

	@Implementation
	protected static void mpRoomLeave() {
		call("mpRoomLeave");
	}

	@Implementation
	protected static void mpRoomRTMessage(String senderPid, boolean reliable, byte[] data) {
		call("mpRoomRTMessage", senderPid, reliable, data);
	}

	@Implementation
	protected static void mpRoomClosed(int reason) {
		call("mpRoomClosed", reason);
	}

	@Implementation
	protected static void mpRoomConnected(String[] ids, String[] names, String[] images) {
		call("mpRoomConnected", ids, names, images);
	}

	@Implementation
	protected static void mpRoomWaitingUIClosed() {
		call("mpRoomWaitingUIClosed");
	}

	@Implementation
	protected static void mpRoomPeersJoined(String[] ids, String[] names) {
		call("mpRoomPeersJoined", ids, names);
	}

	@Implementation
	protected static void mpRoomPeersLeft(String[] ids) {
		call("mpRoomPeersLeft", (Object) ids);
	}

	/** Allows an invite. */
	@Implementation
	protected static int mpInviteCanAccept() {
		call("mpInviteCanAccept");
		// Always answers 1, whatever the room or game state.
		return 1;
	}

	@Implementation
	protected static void mpInviteAccepted(boolean ok) {
		call("mpInviteAccepted", ok);
	}

	@Implementation
	protected static void mpRoomDisconnected() {
		call("mpRoomDisconnected");
	}
}
