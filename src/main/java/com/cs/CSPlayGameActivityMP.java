/*
 * Connects Google Play Games real-time multiplayer to native game code. Games API listener
 * callbacks and activity results are turned into calls on the native mp* methods, and the public
 * JGAPI_* methods start, join and leave rooms, send messages and load avatars. mRoomStatus, mRoom
 * and mRoomId are the shared state that every path reads and resets. A room goes from create or
 * join, to onRoomCreated or onJoinedRoom, to the waiting-room UI, to onRoomConnected (status 2),
 * and back to 0 through onLeftRoom or a failure branch. Avatar loads record uri→id in ImageInfo,
 * and onImageLoaded takes that id back out.
 */
package com.cs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Every builder and API call passes `this`, so room, status, message, image and invitation
 * callbacks all arrive on this activity.
 */
public class CSPlayGameActivityMP
	extends CSPlayGameActivity
	implements
		RoomUpdateListener,
		RoomStatusUpdateListener,
		RealTimeMessageReceivedListener,
		ImageManager.OnImageLoadedListener,
		OnInvitationReceivedListener 
		{

	// Request codes for the UIs that we show with startActivityForResult:
	private static final int RC_SELECT_PLAYERS=9004;
	/**
	 * onActivityResult branches on these codes; any other request code goes to the superclass.
	 */
	private static final int RC_WAITING_ROOM=9005;
	private static final int RC_INVITATION_INBOX=9006;

	/**
	 * Negative reasons passed to mpRoomClosed: user cancel comes from the selector, inbox or
	 * waiting room; RESULT_LEFT_ROOM and failed joins both report ERR_JOIN_ERR.
	 */
	private static final int ERR_USER_CANCEL=-1;
	private static final int ERR_CREATE_ERR=-2;
	private static final int ERR_JOIN_ERR=-3;
	private static final int ERR_CONNECT_ERR=-4;
	private static final int ERR_SYSCLOSEDROOM=-5;

	
	/**
	 * Set to 1 when a room setup starts, to 2 in onRoomConnected, and back to 0 on every close,
	 * leave or failure branch in this class.
	 */
	private int mRoomStatus=0;
	private Room mRoom=null;
	/**
	 * While null, the room callbacks accept updates from any room; once set, they act only on
	 * matching room ids.
	 */
	private String mRoomId=null;
	/**
	 * A non-null pending id makes onInvitationReceived ignore new invitations, without showing a
	 * dialog or declining them.
	 */
	private String mIncomingInvitationId = null;
	private String mInviteSender = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
	}

    @Override
    protected void onStart() 
    {
        super.onStart();
    }

    /**
     * JGAPI_leaveRoom does nothing when status is 0, so stopping outside a room only runs the
     * superclass.
     */
    @Override
    protected void onStop() 
    {
    	// force room switch to ensure that it's all cleaned up nicely
    	JGAPI_leaveRoom();        
        super.onStop();
    }
      
    @Override
	public void onConnected(Bundle connectionHint)
	{
		// A failure here is swallowed so that the invitation listener and super.onConnected still
		// run; this icon is never pushed to ImageInfo, so onImageLoaded reports it under
		// "__UNKNOWN".
		try
		{
			Player player = Games.Players.getCurrentPlayer(super.mGoogleApiClient);
			ImageManager imageManager = ImageManager.create(this);
			imageManager.loadImage(this, player.getIconImageUri());
		}
		catch(Exception ex)
		{
		}
		
		Games.Invitations.registerInvitationListener(super.mGoogleApiClient, this);	
		
		// check if there was an invite bundled in the connection hint...
		if(connectionHint!=null)
		{
			// An invite from the connection hint is only stored here; jGAPI_checkForStartupInvite
			// joins it later.
			Invitation inv = connectionHint.getParcelable("invitation");
			if(inv!=null)
			{
				mIncomingInvitationId = inv.getInvitationId();
				mInviteSender = inv.getInviter().getDisplayName();
			}
		}
		super.onConnected(connectionHint);
	}
	
	@Override
	public void onInvitationReceived(final Invitation invitation) 
	{
        if(mIncomingInvitationId == null) // if not processing a queued invite
        {
        	// check if one is currently being played
			int acceptStatus = mpInviteCanAccept();
			// The native side decides: 0 means no invite can be taken now, and a negative value
			// means accepting drops the current game. For example, -1 shows the dialog with the
			// warning, and 0 takes the decline branch.
			if(mRoomStatus == 0 && acceptStatus != 0)
			{
				mIncomingInvitationId = invitation.getInvitationId();
				mInviteSender = invitation.getInviter().getDisplayName();
				
				String strmessage = "Would you like to accept the invite?"; 
				if(acceptStatus<0)
				{
			    	strmessage += "  NOTE: You will lose all progress in the current game.";
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage(strmessage)
			           .setTitle(mInviteSender+" has invited you to play a game!");
			    builder.setCancelable(false);
			    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() 
			    {
			               public void onClick(DialogInterface dialog, int id) 
			               {
					    		// Reconnects if needed, but the join below runs right away without
					    		// waiting for the connection.
					    		if (!mGoogleApiClient.isConnected())
					    		{
					    			mGoogleApiClient.connect();
					    		}
			   					// user wants to accept the invitation shown on the invitation popup
			   					dialog.dismiss();
			   					// Accepts the id stored in the field, not the `invitation`
			   					// parameter captured by this closure.
			   					RoomConfig roomConfig = makeBasicRoomConfigBuilder().setInvitationIdToAccept(mIncomingInvitationId).build();
	    						try	
	    						{
	    							Games.RealTimeMultiplayer.join(mGoogleApiClient, roomConfig);
	    							keepDeviceAwake(true);
	    							mpInviteAccepted(true);
	    							// Status becomes 1 only if join did not throw; the pending
	    							// fields below are cleared either way, so a failed accept
	    							// cannot be retried.
	    							mRoomStatus = 1;
	    						} 
	    						catch (Exception ex)
	    						{
	    						}
	    						mIncomingInvitationId = null;
	    						mInviteSender = null;	    												
			               }
			           });
			    builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() 
			    {
			               public void onClick(DialogInterface dialog, int id) 
			               {
					   				// user wants to decline the invitation shown on the invitation popup
			            	   		dialog.dismiss();
				    				// Declining needs a live client; the pending fields are
				    				// cleared even when disconnected.
				    				if (mGoogleApiClient.isConnected())
				    				{
				    					// decline the invitation
						                try 
						                {
						                    Games.RealTimeMultiplayer.declineInvitation(mGoogleApiClient, mIncomingInvitationId);
						                }
						                catch(Exception ex)
						                {
						                }
				    				}

				    				mIncomingInvitationId = null;
				    				mInviteSender = null;	    												
			               }
			           });
				
			    AlertDialog aDialog = builder.create();
			    aDialog.show();
			}
			else
			{
				// already in a room - decline the invite.
				if (mGoogleApiClient.isConnected())
				{
	                try 
	                {
	                    // Uses the new invitation's own id, because the pending fields belong to
	                    // another invite or are null.
	                    Games.RealTimeMultiplayer.declineInvitation(mGoogleApiClient, invitation.getInvitationId());
	                }
	                catch(Exception ex)
	                {
	                }
				}
	
			}
        }
	}

	@Override
	public void onInvitationRemoved(String invitationId) 
	{
		// Clears the pending invite only if it is the one withdrawn; other removals leave it in
		// place.
		if(invitationId!=null && invitationId.equals(mIncomingInvitationId))
		{
			mIncomingInvitationId = null;
			mInviteSender = null;
		}
	}	
	
    // Handle the result of the "Select players UI". We react by creating a room with those players.
    @Override
    protected void onActivityResult(int request, int response, Intent data) 
    {
        // mRoomStatus was already set to 1 by JGAPI_invitePlayers; this branch only resets it on
        // cancel or failure.
        if (request == RC_SELECT_PLAYERS) 
        {
            if (response != Activity.RESULT_OK) {
                // user canceled
            	mpRoomClosed(ERR_USER_CANCEL);
                mRoomStatus = 0;
            }
            else
            {
                // get the invitee list
                // The invitee list may be empty when the user picked only auto-match slots.
                final ArrayList<String> invitees =
                    data.getStringArrayListExtra("players");

                // get automatch criteria
                Bundle autoMatchCriteria = null;
                // Auto-match criteria are built only when at least one auto-match slot was picked.
                // For example, min 1 and max 2 give criteria with exclusive mask 0, and min 0
                // gives none.
                int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
                int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);

                if (minAutoMatchPlayers > 0) {
                    autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                            minAutoMatchPlayers, maxAutoMatchPlayers, 0);
                } else {
                    autoMatchCriteria = null;
                }

                // create the room
                RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
                roomConfigBuilder.addPlayersToInvite(invitees);
                if (autoMatchCriteria != null) {
                    roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
                }
                RoomConfig roomConfig = roomConfigBuilder.build();
                // create only submits the request; success or failure comes back through
                // onRoomCreated, and only a thrown exception is handled here.
                try
                {
                    // Create Room
                	Games.RealTimeMultiplayer.create(mGoogleApiClient, roomConfig);
                	keepDeviceAwake(true);
                }
                catch(Exception ex)
                {
                	mpRoomClosed(ERR_CREATE_ERR);
                    mRoomStatus = 0;
                }                	
            }
        }
        else if (request == RC_WAITING_ROOM) 
        {
        	// On RESULT_OK the room stays at status 1 until onRoomConnected sets it to 2.
        	if(response == Activity.RESULT_OK)
        	{
        		// ready to play!
        		// remove the waiting room UI here
        		mpRoomWaitingUIClosed();
        	}
        	else if(response == Activity.RESULT_CANCELED)
        	{
        		// Kill Room - waiting room was canceled by BACK or error
        		try
        		{
        			// The leave result later reaches onLeftRoom; because status is reset to 0 here
        			// first, that callback skips mpRoomDisconnected and only calls mpRoomLeave.
        			Games.RealTimeMultiplayer.leave(mGoogleApiClient, this, mRoomId);
        		}
        		catch(Exception ex)
        		{
        		}
        		keepDeviceAwake(false);
        		mpRoomClosed(ERR_USER_CANCEL);
                mRoomStatus = 0;
        	}
            else if (response == GamesActivityResultCodes.RESULT_LEFT_ROOM) 
            {
            	try
        		{
        			Games.RealTimeMultiplayer.leave(mGoogleApiClient, this, mRoomId);
        		}
        		catch(Exception ex)
        		{
        		}
            	keepDeviceAwake(false);
            	mpRoomClosed(ERR_JOIN_ERR);
                mRoomStatus = 0;
            }
        }
        else if(request == RC_INVITATION_INBOX)
        {
            if (response != Activity.RESULT_OK) {
                // user canceled
            	mpRoomClosed(ERR_USER_CANCEL);
                mRoomStatus = 0;
            }
            else
            {
                // get the selected invitation
                Bundle extras = data.getExtras();
                // The inbox returns the chosen Invitation under the "invitation" extra.
                Invitation invitation = extras.getParcelable("invitation");

                // accept invitation
                RoomConfig roomConfig = makeBasicRoomConfigBuilder().setInvitationIdToAccept(invitation.getInvitationId()).build();
                try
                {
                    // Join Room
                	Games.RealTimeMultiplayer.join(mGoogleApiClient, roomConfig);
                	keepDeviceAwake(true);
                }
                catch(Exception ex)
                {
                	mpRoomClosed(ERR_JOIN_ERR);
                    mRoomStatus = 0;
                }  
            }        	
        }
        else 
        {
        	// Requests this class did not start are handled by CSPlayGameActivity.
        	super.onActivityResult(request, response, data);
        }
    }
	
    // RoomConfig.Builder is a utility to simplify the construction of RoomConfig objects.
    private RoomConfig.Builder makeBasicRoomConfigBuilder() 
    {
        // Each room config made here sends messages to onRealTimeMessageReceived and status
        // changes to the RoomStatusUpdateListener methods of this class.
        return RoomConfig.builder(this)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this);
    }

    // Called when room has been created
    @Override
    public void onRoomCreated(int statusCode, Room room) 
    {
    	// Failure ends the setup; success keeps status at 1 and hands control to the waiting-room
    	// result in onActivityResult.
    	if (statusCode != GamesStatusCodes.STATUS_OK) {
            // let screen go to sleep
    		keepDeviceAwake(false);
            // report the error to the native side
            mpRoomClosed(ERR_CREATE_ERR);
            mRoomStatus = 0;
        } 
        else 
        {
            // save room ID so we can leave cleanly before the game starts.
        	mRoom = room;
        	// The saved id lets JGAPI_leaveRoom and the waiting-room cancel branch leave before
        	// the game starts.
        	mRoomId = room.getRoomId();

            // show the waiting room UI
        	Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(mGoogleApiClient, room, Integer.MAX_VALUE);
            startActivityForResult(i, RC_WAITING_ROOM);
        }
    }

    // Called when room has been joined
    @Override
    public void onJoinedRoom(int statusCode, Room room) 
    {
    	if (statusCode != GamesStatusCodes.STATUS_OK) 
    	{
            // let screen go to sleep
    		keepDeviceAwake(false);
            // report the error to the native side
            mpRoomClosed(ERR_JOIN_ERR);
            mRoomStatus = 0;
        }
    	else 
        {
            // save room ID so we can leave cleanly before the game starts.
        	mRoom = room;
        	// Joined rooms use the same waiting-room UI and RC_WAITING_ROOM handling as created
        	// rooms.
        	mRoomId = room.getRoomId();

            // show the waiting room UI
        	Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(mGoogleApiClient, room, Integer.MAX_VALUE);
            startActivityForResult(i, RC_WAITING_ROOM);	  
        }
    }

    // Called when room is fully connected.
    @Override
    public void onRoomConnected(int statusCode, Room room) 
    {
        if (statusCode != GamesStatusCodes.STATUS_OK) 
        {
            // let screen go to sleep
    		keepDeviceAwake(false);
            // report the error to the native side
            mpRoomClosed(ERR_CONNECT_ERR);
            mRoomStatus = 0;
        }
        else
        {
        	mRoom = room;
        	mRoomId = room.getRoomId();
        	// The participant ids include the local player, and the three arrays stay parallel by
        	// index. For example, 3 participants give ids[1], pnames[1] and pimages[1] for the
        	// same person, and pimages[i] is null when that person has no icon.
        	List<String> ids = mRoom.getParticipantIds();        
        	int npeers = ids.size();
        	String [] pnames = new String[npeers]; // includes me.
        	String [] pimages = new String[npeers]; // includes me.
        	for(int i=0; i<npeers; i++)
        	{
        		Participant p = mRoom.getParticipant(ids.get(i));
        		pnames[i] = p.getDisplayName();
        		Uri u = p.getIconImageUri();
        		if(u!=null)
        			pimages[i] = u.toString();
        		else
        			pimages[i] = null;
        	}
            // Status is set to 2 before the native callback, so a jGAPI_getMPStatus call made
            // inside it already reports an active game.
            mRoomStatus = 2;
   			mpRoomConnected(ids.toArray(new String[ids.size()]), pnames, pimages);
        }
    }

    /**
     * Does nothing; the room is left in onStop instead.
     */
    @Override    
    protected void AppPausing()
    {
    }
    
    // Called when we've successfully left the room (this happens a result of voluntarily leaving
    // via a call to leaveRoom(). 
    @Override
    public void onLeftRoom(int statusCode, String roomId) 
    {
    	// A null mRoomId also matches, so a leave result after state was cleared still resets and
    	// calls mpRoomLeave.
    	if(mRoomId==null || mRoomId.equals(roomId))
    	{
    		// Status 1 with a known room means the room was left during setup, for example through
    		// JGAPI_leaveRoom while the waiting room was up, so native code gets
    		// mpRoomDisconnected and then mpRoomLeave.
    		if(mRoomStatus==1 && mRoomId!=null)
    		{
    			// disconnected during setup.
    			mpRoomDisconnected();
    		}
    		mRoomStatus=0;
    		mRoomId=null;
    		mRoom=null;    	
    		mpRoomLeave();
    		keepDeviceAwake(false);
    	}    	
    }

    // Called when we get a real-time message from the network.
    @Override
    public void onRealTimeMessageReceived(RealTimeMessage rtm) 
    {
    	// The payload bytes go to native code unchanged, along with the sender id and the
    	// reliability flag.
    	mpRoomRTMessage(rtm.getSenderParticipantId(), rtm.isReliable(), rtm.getMessageData());       
    }
    
	@Override
	public void onConnectedToRoom(Room room) 
	{
    	// Like the other status callbacks below, this only refreshes the cached Room snapshot for
    	// the tracked room, or adopts the room if none is tracked yet.
    	if(mRoomId==null || room.getRoomId().equals(mRoomId))
    	{
    		mRoom = room;
    		mRoomId = room.getRoomId();
    	}
	}

	@Override
	public void onDisconnectedFromRoom(Room room) 
	{
    	if(mRoomId==null || room.getRoomId().equals(mRoomId))
    	{
    		mRoom = room;
    		mRoomId = room.getRoomId();    	
    		// Losing the connection during setup only refreshes the snapshot; only an active game
    		// (status 2) is torn down here, with the same native calls as onLeftRoom.
    		if(mRoomStatus==2)
    		{
    			// disconnected while the game was active.
    			mpRoomDisconnected();
	    		mRoomStatus = 0;
	    		mRoomId = null;
	    		mRoom = null;    		
	    		mpRoomLeave();
	    		keepDeviceAwake(false);
    		}
    	}		
	}
	
	@Override
	public void onP2PConnected(String participantId) 
	{
	}

	@Override
	public void onP2PDisconnected(String participantId)
	{
	}

	@Override
	public void onPeerDeclined(Room room, List<String> participantIds) 
	{
    	if(mRoomId==null || room.getRoomId().equals(mRoomId))
    	{	
    		mRoom = room;
    		mRoomId = room.getRoomId();		
    	}		
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIds) 
	{
    	if(mRoomId==null || room.getRoomId().equals(mRoomId))
    	{
    		mRoom = room;
    		mRoomId = room.getRoomId();		
    	}		
	}

	@Override
	public void onPeerJoined(Room room, List<String> participantIds) 
	{
    	if(mRoomId==null || room.getRoomId().equals(mRoomId))
    	{
    		mRoom = room;
    		mRoomId = room.getRoomId();		
        	// Names are built parallel to participantIds, so pnames[i] belongs to
        	// participantIds.get(i).
        	int npeers = participantIds.size();
        	String [] pnames = new String[npeers];
        	for(int i=0; i<npeers; i++)
        	{
        		pnames[i] = room.getParticipant(participantIds.get(i)).getDisplayName();
        	}
   			mpRoomPeersJoined(participantIds.toArray(new String[participantIds.size()]), pnames);    		
    	}		
	}

	@Override
	public void onPeerLeft(Room room, List<String> participantIds) 
	{
    	if(mRoomId==null || room.getRoomId().equals(mRoomId))
    	{
    		mRoom = room;
    		mRoomId = room.getRoomId();		
			// Only the ids go to native code; names are not looked up for departures.
			mpRoomPeersLeft(participantIds.toArray(new String[participantIds.size()]));
    	}				
	}

	@Override
	public void onPeersConnected(Room room, List<String> participantIds) 
	{
    	if(mRoomId==null || room.getRoomId().equals(mRoomId))
    	{
    		mRoom = room;
    		mRoomId = room.getRoomId();
    	}		
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> participantIds)
	{
    	if(mRoomId==null || room.getRoomId().equals(mRoomId))
    	{
    		mRoom = room;
    		mRoomId = room.getRoomId();
    	}		
	}

	@Override
	public void onRoomAutoMatching(Room room)
	{
    	if(mRoomId==null || room.getRoomId().equals(mRoomId))
    	{
    		mRoom = room;		
    		mRoomId = room.getRoomId();
    	}	    	
	}

	@Override
	public void onRoomConnecting(Room room) 
	{
    	if(mRoomId==null || room.getRoomId().equals(mRoomId))
    	{
    		mRoom = room;
    		mRoomId = room.getRoomId();
    	}		
	}	
	
	public int jGAPI_getMPStatus()
	{
		// 0 = none
		// 1 = setup
		// 2 = active roomStatus
		return mRoomStatus;
	}

	/**
	 * Joins the invite stored by onConnected and reports true; with no pending invite, or if join
	 * throws, it reports false and any pending id is kept.
	 */
	public void jGAPI_checkForStartupInvite()
	{
		// called on startup to accept an invite.
		if(mIncomingInvitationId!=null)
		{
			RoomConfig roomConfig = makeBasicRoomConfigBuilder().setInvitationIdToAccept(mIncomingInvitationId).build();
			try	
			{
				Games.RealTimeMultiplayer.join(mGoogleApiClient, roomConfig);		    							
				mpInviteAccepted(true);
				mRoomStatus = 1;
				keepDeviceAwake(true);
				mIncomingInvitationId = null;
				mInviteSender = null;	    
				return;
			} 
			catch (Exception ex)
			{
			}
		}
		mpInviteAccepted(false);
	}


	/**
	 * Status moves to 1 before the request so that a second call gets false; it returns true only
	 * if create did not throw, and the outcome arrives in onRoomCreated.
	 */
	public boolean jGAPI_startQuickGame(int min, int max)
	{
		boolean ok = false;
		
		if(mRoomStatus==0)
		{
			try
			{
				mRoomStatus = 1;
		        Bundle am = RoomConfig.createAutoMatchCriteria(min, max, 0);
		        RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
		        roomConfigBuilder.setAutoMatchCriteria(am);
		        RoomConfig roomConfig = roomConfigBuilder.build();
				Games.RealTimeMultiplayer.create(mGoogleApiClient, roomConfig);
				keepDeviceAwake(true);
				ok = true;
	    	}
			catch(Exception ex)
			{
				mRoomStatus = 0;
			}
		}
		return ok;
	}

	public boolean JGAPI_invitePlayers(int min, int max)
	{
		boolean ok = false;
		if(mRoomStatus==0)
		{
			// allow cancelling... 
			mRoomStatus = 1;
			try
			{
		        // The picked players come back through onActivityResult with RC_SELECT_PLAYERS,
		        // which creates the room.
		        Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(mGoogleApiClient, min, max);
		        startActivityForResult(intent, RC_SELECT_PLAYERS);				
		        ok = true;
			}
			catch(Exception ex)
			{
				mRoomStatus = 0;
			}
		}
		return ok;
	}

	public boolean JGAPI_invitationInbox()
	{
		// Status 1 is set once the inbox is shown; the inbox result path resets it to 0 on cancel
		// or a failed join.
		if(mRoomStatus!=0)
			return false;
        Intent intent = Games.Invitations.getInvitationInboxIntent(mGoogleApiClient);
        startActivityForResult(intent, RC_INVITATION_INBOX);
        mRoomStatus = 1;
        return true;
	}
	
	
	/**
	 * Status is not reset here; it returns true as soon as a leave was attempted, and onLeftRoom
	 * does the reset and native notification.
	 */
	public boolean JGAPI_leaveRoom()
	{
		boolean ok = false;
		if (mRoomStatus>0) 
		{
			try
    		{
    			Games.RealTimeMultiplayer.leave(mGoogleApiClient, this, mRoomId);
    		}
    		catch(Exception ex)
    		{
    		}
    		keepDeviceAwake(false);
			ok = true;
		}	
		return ok;
	}
	
	public boolean JGAPI_IsInRoom()
	{
		return (mRoomStatus>0);
	}

	/**
	 * Returns -1 when not in a room, when the room snapshot is missing, when id or msg is null,
	 * when id is not a participant in the cached room, or when sending throws.
	 */
	public int JGAPI_SendMessage(String id, boolean reliable, byte []msg)
	{
		// returns an id that can be used to track messages
		int messageId = -1; 
        if (JGAPI_IsInRoom() && mRoom!=null && id!=null && msg!=null) 
        {
        	Participant p = mRoom.getParticipant(id);
        	if(p!=null)
        	{
        		try
        		{
        			if(reliable)
        				messageId = Games.RealTimeMultiplayer.sendReliableMessage(mGoogleApiClient, null, msg, mRoomId, id);
        			else
        				messageId = Games.RealTimeMultiplayer.sendUnreliableMessage(mGoogleApiClient, msg, mRoomId, id);
        		}
      			catch (Exception ex)
        		{
        		}
            }
        }
    	return messageId;
	}

	/**
	 * The id is recorded under the exact URI string so that onImageLoaded can look it up; the load
	 * itself finishes later in onImageLoaded.
	 */
	public void JGAPI_loadAvatar(String uristring, String id)
	{
        if (JGAPI_IsInRoom() && mRoom!=null && uristring!=null) 
        {
        	try
        	{
        		Uri uri = Uri.parse(uristring);
        		ImageInfo.Push(uristring, id);
        		ImageManager imageManager = ImageManager.create(this);
        		imageManager.loadImage(this, uri);
	            }
	            catch(Exception ex)
	            {
	            }
        }
	}
	
	@Override
	public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) 
	{
		try
    	{
			// Pop removes the entry, so each push matches one load; loads without a push, such as
			// the player icon from onConnected, report "__UNKNOWN".
			String id = ImageInfo.Pop(uri.toString());
			if(id==null)
			{
				id = "__UNKNOWN";
			}

		    // A drawable that is not a BitmapDrawable throws here, and the outer catch drops that
		    // avatar without telling native code.
		    Bitmap bm = ((BitmapDrawable)drawable).getBitmap();
		    try
		    {
		    	// NoSuchMethodError is caught so that this step is skipped on runtimes that lack
		    	// setPremultiplied.
		    	bm.setPremultiplied(false);
		    }
		    catch(NoSuchMethodError me)
		    {
		    }
		    // Four bytes per pixel: for example, a 64×48 image gets a 12288-byte buffer, which
		    // native code receives along with the width and height.
		    int w = bm.getWidth(), h = bm.getHeight();
		    // always get ready for rgba - even if the image is 24 bit.
		    byte []data = new byte[w*4*h]; 
		    ByteBuffer buffer = ByteBuffer.wrap(data);
		    bm.copyPixelsToBuffer(buffer);
		    mpRoomLoadedAvatar(id, w, h, data);
	        
    	}
    	catch(Exception ex)
    	{
    	}
	}
	
	/**
	 * Native entry points on the game side; they are static, so they take no activity instance.
	 */
	public native static void mpRoomLoadedAvatar(String id, int width, int height, byte []rgba);
	public native static void mpRoomLeave();
	public native static void mpRoomRTMessage(String sender_pid, boolean reliable, byte [] rtmmessagedata);
	public native static void mpRoomClosed(int reason);
	public native static void mpRoomConnected(String[] participantids, String[] participantnames, String[] participantimages);
	public native static void mpRoomWaitingUIClosed();
	public native static void mpRoomPeersJoined(String[] participantids, String[] participantnames);
	public native static void mpRoomPeersLeft(String[] participantids);
	public native static int mpInviteCanAccept();
	public native static void mpInviteAccepted(boolean ok);
	public native static void mpRoomDisconnected();
}
