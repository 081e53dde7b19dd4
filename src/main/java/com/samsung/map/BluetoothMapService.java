/*
 * The program's start: the Message Access Server that car kits connect to. onCreate reads the
 * email accounts, makes one message folder per MAS instance (0: SMS/MMS and the first account,
 * i+1: the other accounts), makes sure MessageNotificationService runs and listens on RFCOMM for
 * each instance. Every accepted socket gets an OBEX server session whose requests go to the
 * instance's folder; the folder's return values are the OBEX response codes.
 */
package com.samsung.map;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.samsung.map.parser.BMessageParser;
import com.samsung.map.parser.ParsingStatus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.obex.ApplicationParameter;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.ServerSession;

/**
 * Android starts this service and never binds to it, so all the setup happens in onCreate. The two
 * static fields hold the account split, which stays the same until the next onCreate.
 */
public class BluetoothMapService extends Service {
	private static final String TAG = "BluetoothMapService";

	/**
	 * The first email account, served by MAS instance 0 beside SMS/MMS; -1 without any.
	 */
	static int firstEmailAccountId = -1;
	/**
	 * The other email accounts; accountIds[i] is served by MAS instance i + 1.
	 */
	static int[] accountIds = new int[0];

	/**
	 * All instances register under this one UUID and differ only in the service record name, "MAP
	 * MAS " plus the instance number.
	 */
	private static final UUID MAS_UUID = UUID.fromString("00001132-0000-1000-8000-00805F9B34FB");
	/**
	 * onConnect compares the TARGET header with these bytes one by one and sends them back as the
	 * WHO header.
	 */
	private static final byte[] MAS_TARGET = new byte[] {
		(byte) 0xbb, 0x58, 0x2b, 0x40, 0x42, 0x0c, 0x11, (byte) 0xdb,
		(byte) 0xb0, (byte) 0xde, 0x08, 0x00, 0x20, 0x0c, (byte) 0x9a, 0x66
	};

	/**
	 * One listening socket per MAS instance, in instance order.
	 */
	ArrayList<BluetoothServerSocket> listeners = new ArrayList<BluetoothServerSocket>();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service only runs by being started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// Account ids come back in ascending _id order, so the lowest id always lands on instance
		// 0.
		Cursor cursor = getContentResolver().query(
				Uri.parse("content://com.android.email.provider/account"),
				new String[] { "_id" }, null, null, "_id");
		// A missing provider gives a null cursor, which is treated as having no accounts.
		if (cursor != null) {
			while (cursor.moveToNext())
				ids.add(cursor.getInt(0));
			cursor.close();
		}
		// Example: ids [3, 5, 9] give firstEmailAccountId 3 and accountIds [5, 9], served by
		// instances 1 and 2. With no ids, Math.max keeps the array length at 0 instead of -1.
		firstEmailAccountId = ids.isEmpty() ? -1 : ids.get(0);
		accountIds = new int[Math.max(ids.size() - 1, 0)];
		for (int i = 0; i < accountIds.length; i++)
			accountIds[i] = ids.get(i + 1);

		// The notification service is started before any listener opens, so it is already
		// requested when the first session registers for notifications.
		startService(new Intent(this, MessageNotificationService.class));

		// Instance 0 always exists, even when firstEmailAccountId is -1, because it also serves
		// SMS/MMS.
		listen(0, new AnyMessageFolder(firstEmailAccountId, this));
		for (int i = 0; i < accountIds.length; i++)
			listen(i + 1, new EmailMessageFolder(accountIds[i], this));
	}

	@Override
	public void onDestroy() {
		// Closing a listener makes its blocked accept throw, which ends that instance's thread.
		// Close errors are ignored so that every other listener still gets closed.
		for (BluetoothServerSocket listener : listeners) {
			try {
				listener.close();
			} catch (IOException e) {
			}
		}
		// The service may not be running, so null is checked before stopAll.
		MessageNotificationService mns = MessageNotificationService.getDefaultService();
		if (mns != null)
			mns.stopAll();
		super.onDestroy();
	}

	/**
	 * Listens under the MAS UUID and serves every accepted socket until the listener is closed.
	 */
	private void listen(final int MASInstanceID, final MessageFolder folder) {
		// The context is set before listening, so it is set even when listening then fails.
		folder.setContext(this);
		final BluetoothServerSocket listener;
		try {
			listener = BluetoothAdapter.getDefaultAdapter()
					.listenUsingInsecureRfcommWithServiceRecord("MAP MAS " + MASInstanceID, MAS_UUID);
		} catch (IOException e) {
			// On failure, only this instance goes unserved: nothing is added to listeners and
			// onCreate goes on with the next instance.
			Log.e(TAG, "cannot listen for MAS instance " + MASInstanceID, e);
			return;
		}
		listeners.add(listener);
		// There is one accept thread per instance. Every session of an instance shares the one
		// folder object, and with it the folder's current path.
		new Thread("MAP MAS " + MASInstanceID) {
			public void run() {
				try {
					while (true) {
						// The loop goes back to accept as soon as the session is created, so
						// several car kits can be connected to the same instance.
						BluetoothSocket socket = listener.accept();
						new ServerSession(new BluetoothMapObexTransport(socket, MASInstanceID),
								new MasRequestHandler(MASInstanceID, folder, socket.getRemoteDevice()));
					}
				} catch (IOException e) {
					Log.i(TAG, "MAS instance " + MASInstanceID + " stops listening");
				}
			}
		}.start();
	}

	/**
	 * A handle as Constants.handleToString writes it, read back.
	 */
	static int stringToHandle(String name) {
		// Parsing as long keeps the low 32 bits of a 16-digit handle: "0000000000000051" gives 81.
		// Text that is not hex, or is null, throws NumberFormatException, which the handlers
		// answer with BAD_REQUEST.
		return (int) Long.parseLong(name, 16);
	}

	private static byte[] word(int value) {
		// This gives the low 16 bits as two big-endian bytes: 300 gives {0x01, 0x2C}. Any higher
		// bits are dropped.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/**
	 * Answers the requests of one MAS session by calling the instance's folder.
	 */
	private static class MasRequestHandler extends ServerRequestHandler {
		private final int MASInstanceID;
		private final MessageFolder folder;
		private final BluetoothDevice device;

		/**
		 * One handler is made per accepted socket. device is the car kit that notification
		 * registration will connect back to.
		 */
		MasRequestHandler(int MASInstanceID, MessageFolder folder, BluetoothDevice device) {
			this.MASInstanceID = MASInstanceID;
			this.folder = folder;
			this.device = device;
		}

		@Override
		public int onConnect(HeaderSet request, HeaderSet reply) {
			// A missing or different TARGET is refused with NOT_ACCEPTABLE, and the folder is left
			// as it is.
			if (!Arrays.equals((byte[]) request.getHeader(HeaderSet.TARGET), MAS_TARGET))
				return ResponseCodes.OBEX_HTTP_NOT_ACCEPTABLE;
			reply.setHeader(HeaderSet.WHO, MAS_TARGET);
			// The connection id is four bytes whose last byte is the instance number plus one, so
			// instance 0 answers 1.
			reply.setHeader(HeaderSet.CONNECTION_ID, new byte[] { 0, 0, 0, (byte) (MASInstanceID + 1) });
			// Each connect resets the shared folder to its root.
			folder.SetFolder("");
			return ResponseCodes.OBEX_HTTP_OK;
		}

		@Override
		public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
			String name = (String) request.getHeader(HeaderSet.NAME);
			// When backing up, the NAME header is ignored. A missing name maps to "", the root.
			// SetFolder's return value is the OBEX response as it stands.
			if (backup)
				return folder.SetFolder("..");
			return folder.SetFolder(name == null ? "" : name);
		}

		@Override
		public int onGet(Operation op) {
			try {
				HeaderSet request = op.getReceivedHeader();
				String type = (String) request.getHeader(HeaderSet.TYPE);
				String name = (String) request.getHeader(HeaderSet.NAME);
				MapApplicationParameter ap = new MapApplicationParameter(
						(byte[]) request.getHeader(HeaderSet.APPLICATION_PARAMETER));
				ApplicationParameter params = new ApplicationParameter();
				int status;
				byte[] body = null;
				if ("x-obex/folder-listing".equals(type)) {
					// Tag 1 is the maximum list count with a default of 1024, and tag 2 defaults
					// to 0. The listing size goes back under tag 0x11 as two bytes.
					MessageFolder.FolderListingResponse r = folder.getFolderListing(ap.getInt(1, 1024), ap.getInt(2, 0));
					params.addAPPHeader((byte) 0x11, (byte) 2, word(r.FolderListingSize));
					status = r.status;
					body = r.listing.getBytes("UTF-8");
				} else if ("x-bt/MAP-msg-listing".equals(type)) {
					int MaxListCount = ap.getInt(1, 1024);
					MessageFolder.MessageListingResponse r = folder.getMessageListing(name == null ? "" : name,
							MaxListCount, ap.getInt(2, 0), ap.getInt(19, 255), ap.getInt(16, 0xffff),
							ap.getInt(3, 0), ap.getString(4, ""), ap.getString(5, ""), ap.getInt(6, 0),
							ap.getString(7, ""), ap.getString(8, ""), ap.getInt(9, 0));
					status = r.status;
					// The size is always reported, even when no body is sent. With MaxListCount 0
					// and four messages, the parameters start 0x12, 2, 0x00, 0x04 and the body
					// stays empty.
					params.addAPPHeader((byte) 0x12, (byte) 2, word(r.MessageListingSize));
					params.addAPPHeader((byte) 0x0D, (byte) 1, new byte[] { (byte) (r.NewMessage ? 1 : 0) });
					if (r.MSETime != null)
						params.addAPPHeader((byte) 0x19, (byte) r.MSETime.length(), r.MSETime.getBytes("UTF-8"));
					if (MaxListCount != 0 && r.listing != null)
						body = r.listing.getBytes("UTF-8");
				} else if ("x-bt/message".equals(type)) {
					// A missing NAME makes stringToHandle throw, which gives BAD_REQUEST. Tag 10
					// becomes a boolean, tag 20 defaults to 1 and tag 21 defaults to -1.
					MessageFolder.GetMessageResponse r = folder.GetMessage(stringToHandle(name),
							ap.getInt(10, 0) != 0, ap.getInt(20, 1), ap.getInt(21, -1));
					status = r.status;
					body = r.messageBuffer.toByteArray();
					// -1 means no fraction applies, so the header is left out.
					if (r.FractionDeliver != -1)
						params.addAPPHeader((byte) 0x16, (byte) 1, new byte[] { (byte) r.FractionDeliver });
				} else {
					return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
				}
				// Headers and body are sent only on OK. Any other status is returned to the client
				// without a body.
				if (status == ResponseCodes.OBEX_HTTP_OK) {
					HeaderSet reply = new HeaderSet();
					reply.setHeader(HeaderSet.APPLICATION_PARAMETER, params.getAPPparam());
					op.sendHeaders(reply);
					if (body != null)
						op.openOutputStream().write(body);
				}
				return status;
			} catch (NumberFormatException e) {
				return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
			} catch (IOException e) {
				return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
			}
		}

		@Override
		public int onPut(Operation op) {
			try {
				HeaderSet request = op.getReceivedHeader();
				String type = (String) request.getHeader(HeaderSet.TYPE);
				String name = (String) request.getHeader(HeaderSet.NAME);
				MapApplicationParameter ap = new MapApplicationParameter(
						(byte[]) request.getHeader(HeaderSet.APPLICATION_PARAMETER));
				if ("x-bt/MAP-NotificationRegistration".equals(type)) {
					MessageNotificationService mns = MessageNotificationService.getDefaultService();
					// Only value 1 of tag 14 registers; any other value, including a missing tag,
					// unregisters this instance.
					if (ap.getInt(14, 0) == 1)
						return mns.start(MASInstanceID, device);
					return mns.stop(MASInstanceID);
				} else if ("x-bt/messageStatus".equals(type)) {
					// Tags 23 and 24 both default to 0, and the folder's result is the response.
					return folder.SetStatus(stringToHandle(name), ap.getInt(23, 0), ap.getInt(24, 0));
				} else if ("x-bt/message".equals(type)) {
					BMessageParser parser = new BMessageParser(new InputStreamReader(op.openInputStream(), "UTF-8"));
					// A body that does not parse is refused before the folder is touched.
					if (parser.parse() != ParsingStatus.OK)
						return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
					MessageFolder.PushMessageResponse r = folder.PushMessage(name == null ? "" : name,
							ap.getInt(11, 0) != 0, ap.getInt(12, 1) != 0, ap.getInt(20, 1), parser.getBMessage());
					if (r.status == ResponseCodes.OBEX_HTTP_OK) {
						HeaderSet reply = new HeaderSet();
						// The new handle goes back as NAME in 16-digit hex: handle 64 is sent as
						// "0000000000000040".
						reply.setHeader(HeaderSet.NAME, Constants.handleToString(r.handle));
						op.sendHeaders(reply);
					}
					return r.status;
				} else if ("x-bt/MAP-messageUpdate".equals(type)) {
					return folder.Update();
				}
				// A missing or unknown TYPE falls through to BAD_REQUEST.
				return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
			} catch (NumberFormatException e) {
				return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
			} catch (IOException e) {
				return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
			}
		}
	}
}
