package com.cs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

/* This isn't a real game, it is an activity that signs into google play game APIs
 * and other sundry tasks.  You should extend your game activity off this to get
 * the basic plumbing built in.
 */
  
public class CSPlayGameActivity extends CSBaseActivityAds implements GoogleApiClient.ConnectionCallbacks,
                          GoogleApiClient.OnConnectionFailedListener
{
  // Request code used to invoke sign in user interactions.
  protected static int RC_SIGN_IN = 9001;

  // Request code used to invoke leaderboard exit  user interaction
  protected static int RC_LEADERBOARD_OFF = 9002;

  // Request code used to invoke achievements exit user interaction
  protected static int RC_ACHIEVEMENTS_OFF = 9003;

  // Client used to interact with Google APIs.
  protected GoogleApiClient mGoogleApiClient;

  // Set to true when the user has explicitly clicked the logout button
  protected boolean mExplicitSignOut = false;

  // Set to true when the user is in the middle of the sign in flow
  protected boolean mInSignInFlow = false;

  // Set to true when we are connected
  protected boolean mConnected = false;

  // save the callback here when we're done...
  protected int mSignInCB = -1;

  // Are we currently resolving a connection failure?
  protected boolean mResolvingConnectionFailure = false;

  // Should we automatically resolve connection issues?
  protected boolean mAutoStartSignInFlow = false;

  // Did we get a request to signin from the user?
  protected boolean mSignInClicked = false;

  /**
   * Remembers, across launches, whether sign-in should start by itself in onStart.
   */
  protected final String CSPLAY_SHARED_PREFS = "CSPLAY_SHARED_PREFS";

  protected final String KEY_AUTO_SIGN_IN = "KEY_AUTO_SIGN_IN";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Create the Google Api Client with access to the Games API
    try
      {
        GoogleApiClient.Builder gapib = new GoogleApiClient.Builder( this );

        gapib.addConnectionCallbacks( this );

        gapib.addOnConnectionFailedListener( this );
        
        gapib.addApi( Games.API ).addScope( Games.SCOPE_GAMES ); 

        mGoogleApiClient = gapib.build();

        LogInfo( "GAPI Created..." );
      }
    catch ( Exception e)
      {
        LogInfo( "GAPI failed" + e.toString() );
        mGoogleApiClient = null;
      }
  }

  /**
   * Auto sign-in is skipped while a sign-in is already running or after the user has signed out.
   * It defaults to on until a cancelled sign-in stores false.
   */
  @Override
  protected void onStart()
  {
    if ( mInSignInFlow == false && mExplicitSignOut == false )
      {
        mAutoStartSignInFlow = getSharedPreferences( CSPLAY_SHARED_PREFS, MODE_PRIVATE )
          .getBoolean( KEY_AUTO_SIGN_IN, true );
        mConnected = false;
        mSignInClicked = false;
        
        if ( mAutoStartSignInFlow )
          {
            // sanity check that an app_id is configured before connecting
            String ourname = getPackageName();
            // The lookup goes by name so that a build with no app_id string can still compile.
            int id = getResources().getIdentifier( "app_id", "string", ourname );
            String appid = id != 0 ? getString(id) : null;

            if ( appid != null && appid.length() > 0)
              {
                mInSignInFlow = true;
                mGoogleApiClient.connect();
                LogInfo("GAPI Auto Connect");
              }
            else
              {
                LogInfo("GAPI no id, skipping connect");
              }
          }
      }
    
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    // Every stop disconnects, and onStart reconnects only when auto sign-in is still on.
    mGoogleApiClient.disconnect();
    LogInfo("GAPI DisConnect");
    mInSignInFlow = false;
    mConnected = false;
    super.onStop();
  }

  /**
   * Only a user click or an auto-start may bring up the resolution UI. Both flags are cleared
   * first, so one failure leads to at most one resolution attempt.
   */
  @Override
  public void onConnectionFailed( ConnectionResult connectionResult )
  {
    // Attempt to resolve the connection failure using BaseGameUtils.
    if ( !mResolvingConnectionFailure )
      {
        boolean resolving = false;
        if ( mSignInClicked || mAutoStartSignInFlow )
          {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;
            resolving = BaseGameUtils.resolveConnectionFailure( this, mGoogleApiClient,
                                                                connectionResult,
                                                                RC_SIGN_IN );
            
            mResolvingConnectionFailure = false;
          }
        // The sign-in flow goes on only while a resolution screen runs; its result clears it then.
        mInSignInFlow = resolving;

        // A pending login callback gets 0 on failure. The field is cleared before the call, so the
        // callback fires only once even if it starts another login.
        if ( mSignInCB >= 0 )
          {
            int savecb = mSignInCB;
            mSignInCB = -1;
            CSBaseActivity.CallCallBack( savecb, 0 );
          }
      }
  }

  @Override
  public void onConnected( Bundle connectionHint )
  {
    mAutoStartSignInFlow = false;
    mConnected = true;
    mInSignInFlow = false;
    LogInfo("GAPI Connected OK");

    // A pending login callback gets 1 on success, and is cleared before the call for the same
    // reason.
    if ( mSignInCB >= 0 )
      {
        int savecb = mSignInCB;
        mSignInCB = -1;
        CSBaseActivity.CallCallBack( savecb, 1);
      }
  }

  public void jGAPI_logout()
  {
    LogInfo("jGAPI_logout");
    // The flag stays set for this activity's lifetime, which stops onStart from auto-connecting
    // again.
    mExplicitSignOut = true;
    if ( mGoogleApiClient != null && mGoogleApiClient.isConnected() )
      {
        Games.signOut( mGoogleApiClient );
        mGoogleApiClient.disconnect();
        mInSignInFlow = false;
        mConnected = false;
      }
  }

  /**
   * Starts a user sign-in only when nothing is connected or in progress. Otherwise a callback of 0
   * or more is answered with -1 at once.
   */
  public void jGAPI_login(int ourcb)
  {
    LogInfo("jGAPI_login");
    if ( mGoogleApiClient != null && mGoogleApiClient.isConnected() == false &&
         mInSignInFlow == false && mConnected == false )
      {
        mSignInCB = ourcb;
        mConnected = false;
        mAutoStartSignInFlow = false;
        mInSignInFlow = true;
        mSignInClicked = true;
        mGoogleApiClient.connect();
      }
    else if ( ourcb >= 0 )
      CSBaseActivity.CallCallBack( ourcb, -1 );
  }

  // Keeps our own "connected" flag in step with the client's connection state.
  public boolean jGAPI_isConnected()
  {
    if ( mGoogleApiClient == null || mGoogleApiClient.isConnected() == false )
      {
        if ( mConnected )
          {
            LogInfo("Connection state warning - lost!");
            mConnected = false;
          }
        return false;
      }

    if ( !mConnected )
      {
        LogInfo("Connection state warning - reconnected!");
        mConnected = true;
      }
    return true;
  }

  public boolean jGAPI_isConnecting()
  {
    if ( mGoogleApiClient == null || mInSignInFlow == false )
      return false;

    return true;
  }
  
  @Override
  public void onConnectionSuspended( int cause )
  {
    // mark as disconnected and try to reconnect
    mConnected = false;
    mGoogleApiClient.connect();
  }
  
  /**
   * A sign-in result writes the auto sign-in preference: OK turns it on and reconnects, anything
   * else turns it off.
   */
  @Override
  protected void onActivityResult( int requestCode, int responseCode, Intent intent )
  {
    if ( requestCode == RC_SIGN_IN )
      {
        mSignInClicked = false;
        mResolvingConnectionFailure = false;
        mInSignInFlow = false;
        if ( responseCode == RESULT_OK )
          {
            SharedPreferences.Editor editor = getSharedPreferences( CSPLAY_SHARED_PREFS, MODE_PRIVATE ).edit();
            editor.putBoolean( KEY_AUTO_SIGN_IN, true );
            editor.commit();
            mGoogleApiClient.connect();
          }
        else
          {
            SharedPreferences.Editor editor = getSharedPreferences( CSPLAY_SHARED_PREFS, MODE_PRIVATE ).edit();
            editor.putBoolean( KEY_AUTO_SIGN_IN, false );
            editor.commit();
            BaseGameUtils.showActivityResultError(this, requestCode, responseCode);
          }
      }
    else if ( responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED )
      {
        mConnected = false;
        mGoogleApiClient.disconnect();
        SharedPreferences.Editor editor = getSharedPreferences( CSPLAY_SHARED_PREFS, MODE_PRIVATE).edit();
        editor.putBoolean( KEY_AUTO_SIGN_IN, false );
        editor.commit();
      }
    else
      {
        super.onActivityResult(requestCode, responseCode, intent);
      }
  }

  public void jGAPI_LeaderBoardSubmit( String LeaderBoardID, long score )
  {
    if ( !jGAPI_isConnected() )
      return;

    LogInfo("GAPI Submit " + LeaderBoardID +" (" + score +")" );

    Games.Leaderboards.submitScore( mGoogleApiClient, LeaderBoardID, score );
  }

  public void jGAPI_LeaderBoardShow( String LeaderBoardID )
  {
    LogInfo("GAPI Show "+LeaderBoardID);
    if ( !jGAPI_isConnected() )
      return;

    // A null id opens the list of all leaderboards instead of a single one.
    if ( LeaderBoardID != null )
      startActivityForResult( Games.Leaderboards.getLeaderboardIntent( mGoogleApiClient,
                                                                       LeaderBoardID),
                              RC_LEADERBOARD_OFF );
    else // all...
      startActivityForResult( Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
                              RC_LEADERBOARD_OFF );
  }

  public boolean jGAPI_LeaderBoardInit()
  {
    LogInfo("GAPI LB Init ");
    
    return true;
  }

  public void jGAPI_AchievementIncrement( String AchievementID, int numb_of_inc, int total_incs )
  {
    LogInfo("GAPI AchievementIncrement " + AchievementID +" (" + numb_of_inc +")" );
    if ( !jGAPI_isConnected() )
      return;

    // Only numb_of_inc is sent; total_incs is logged nowhere and is not passed on.
    Games.Achievements.increment( mGoogleApiClient, AchievementID, numb_of_inc );
  }

  public void jGAPI_AchievementUnlock( String AchievementID )
  {
    LogInfo("GAPI AchievementUnlock " + AchievementID );
    if ( !jGAPI_isConnected() )
      return;
    
    Games.Achievements.unlock( mGoogleApiClient, AchievementID );
  }
  
  public void jGAPI_AchievementsShow()
  {
    LogInfo("GAPI AchievementShow");
    if ( !jGAPI_isConnected() )
      return;
    
    startActivityForResult( Games.Achievements.getAchievementsIntent(mGoogleApiClient), 
                            RC_ACHIEVEMENTS_OFF );
  }

  /**
   * True if any network reports CONNECTED. This is the link state only, not proof that the
   * internet can be reached.
   */
  public boolean jGAPI_HasInternetConnection()
  {
    ConnectivityManager connMan = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
    if ( connMan != null )
      {
        NetworkInfo[] infos = connMan.getAllNetworkInfo(); 
        if (infos != null )
          {
            for ( int i = 0; i < infos.length; i++ )
              {
                if (infos[i].getState() == NetworkInfo.State.CONNECTED )
                    return true;
              }
          }
      }

    return false;
  }

}
