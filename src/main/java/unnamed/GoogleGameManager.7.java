package unnamed;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.MainActivity;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds sign-in state, Play Games snapshot saves and the Firebase multiplayer room state for one
 * player; its public fields are also written from Firebase and Play services callbacks.
 */
public class GoogleGameManager{
	public DatabaseReference gameReference;
	public ValueEventListener invitedPlayersListener;
	public MainActivity activity;
	public Uri photoUri;
	public GoogleSignInClient signInClient=null;
	public GoogleSignInOptions signInOptions=null;
	public GoogleSignInAccount signInAccount=null;
	public String accountIdString=null;
	public String userNameString="";
	public String userIdString="";
	public String userInfoString="";
	public String userStatusString="";
	public int userLevel=-1;
	public String userLevelString="";
	public boolean connected;
	public int variantModeMultiplayerGame;
	public DatabaseReference gamesReference;
	public DatabaseReference onlineUsersReference;
	public DatabaseReference matchesReference;
	public boolean friendMatchPending;
	public boolean removeGame;
	public int roomPlayersCount;
	public int roomReadyCount;
	public int assoNrCounter;
	/**
	 * Each counter backs one abort method below and counts its timer restarts, wrapping to 0 on
	 * the tenth call.
	 */
	public int counterAbortMessageListener;
	public int counterAbortReadTimeRoom;
	public int counterAbortScopaClassicaTavoloDisponibileListener;
	public int counterAbortScopaAssoTavoloDisponibileListener;
	public int counterAbortScopaAssoNRTavoloDisponibileListener;
	public int counterAbortSbarazzinoTavoloDisponibileListener;
	public int counterAbortSbarazzinoNRTavoloDisponibileListener;
	public int invitedPlayersCount;
	public String multiplayerGameId;
	public boolean gameStartFlag;
	public boolean userRemoved;
	public boolean seedRoomStarted;
	public String friendMatchmaker;
	public int friendVariantGame;
	public boolean roomClosed;

	/**
	 * The body runs once per manager: seedRoomStarted is set before any other work and never
	 * cleared here, and synchronized keeps two callers from both passing the check.
	 */
	public synchronized void seedRoom(){
		try{
			if(seedRoomStarted) // eseguito una sola volta
				return;
			DebugLog.log("GoogleGameManager managerSeedRoom");
			seedRoomStarted=true;
			if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).stopCloseRoomForTimeoutTimer("managerRcWaitingRoom");
			if(getActivityContext()!=null)
				getActivityContext().dismissOnlineGameDialog();
			gameStartFlag = true;
			// The listener is dropped and invitedPlayersCount set to -1 before the game state
			// reset, so no later invitedPlayers update reaches this manager once the game has
			// started.
			if(invitedPlayersListener!=null){
				invitedPlayersCount=-1;
				gameReference.child("invitedPlayers").removeEventListener(invitedPlayersListener);
				invitedPlayersListener=null;
			}
			Game.getInstance().setGameStatePerPlayer(0);

			if(!userRemoved){
				AdsManager.getInstance().onMatchStart();
				assignRoleParticipant();
			}

			// Only a removed user reaches initRandomFromGameTime; a user still in the room stops
			// after the ad hook and role assignment.
			if(!userRemoved)
				return;
			initRandomFromGameTime();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Called when the abort message timer fires; it restarts that timer until ten calls have been
	 * counted, and does nothing while removeGame is set.
	 */
	public final void abortMessageReceiver(){
		try{
			DebugLog.log("GoogleGameManager abortMessageReceiver counterAbortMessageListener: "+counterAbortMessageListener);
			DebugLog.log("GoogleGameManager abortMessageReceiver removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortMessageListener++;
			// Counting from 0, calls one to nine restart the timer and the tenth resets the
			// counter to 0 without restarting, so a later call begins a new cycle of ten.
			if(counterAbortMessageListener==10)
				counterAbortMessageListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortMessageReceiverListenerTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Aggiorno su firebaseDatabase il db INFO di multiplayer, eliminando il giocatore che ha lasciato
	 * Se non rimangono altri giocatori, elimino anche il gameId
	 * @param position del player da eliminare
	 */
	public void deleteParticipantInInfo(final int position) {
		try{
			if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).stopDeleteParticipantInInfoTimer();
			DebugLog.log("GoogleGameManager deleteParticipantInInfo idGameMultiplayerString: "+multiplayerGameId);
			if(multiplayerGameId.equals(""))
				return;
			// operazione di delete
			final Participant participantMultiplayer=getParticipantByPosition((byte)position);
			if(participantMultiplayer==null)
				return;
			if(participantMultiplayer.getParticipantId()==null||participantMultiplayer.getParticipantId().equals(""))
				return;
			// Firebase may run doTransaction several times, once per retry against fresh server
			// data, so the removal of the game node and the reset of the game id and start flag
			// below can run more than once, and they are not undone if the transaction later
			// aborts.
			gamesReference.child(multiplayerGameId).child("info").runTransaction(new Transaction.Handler(){
				@Override
				public Transaction.Result doTransaction(MutableData mutableData){
					try{
						DebugLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB doTransaction: "+mutableData);
						// With no string value present the transaction aborts; onComplete then
						// gets committed false and falls back to sending message 2 for this
						// position.
						if(mutableData==null||mutableData.getValue(String.class)==null)
							return Transaction.abort();
						String infoString=callGetPlayerKey(GoogleGameManager.this,mutableData.getValue(String.class),participantMultiplayer.getParticipantId(),true);
						// A null or empty result from callGetPlayerKey is taken to mean no players
						// remain, so the whole game node is removed instead of writing an empty
						// info string.
						if(infoString==null||infoString.equals("")){
							getGamesReference(GoogleGameManager.this).child(getGameId(GoogleGameManager.this)).removeValue();
							setMultiplayerGameId(GoogleGameManager.this,"");
							setGameStartFlag(GoogleGameManager.this,false);
						}else mutableData.setValue(infoString);
						return Transaction.success(mutableData);
					}catch(Exception e){
						e.printStackTrace();
					}
					return Transaction.abort();
				}
				@Override
				public void onComplete(DatabaseError databaseError,boolean b,DataSnapshot dataSnapshot){
					try{
						DebugLog.log("GoogleGameManager deleteParticipantInInfo INFO_MULTIPLAYER_DB onComplete committed: "+b);
						if(b) // transazione confermata
							setAssoNrCounter(GoogleGameManager.this,0);
						else callSendMessage(GoogleGameManager.this,getGameId(GoogleGameManager.this),position,2);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			Log.e("Scopa","Exception GoogleGameManager deleteParticipantInInfo");
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that received messages are applied one at a time.
	 */
	public synchronized void messageReceiverManager(String messageString){
		try{
			DebugLog.log("GoogleGameManager messageReceiverManager messageString: "+messageString);
			if(messageString==null||messageString.trim().equals(""))
				return;
			messageString=messageString.trim(); // levo i caratteri di spaziatura

			// The message is trimmed first so that the participant lookup and the '=' search see
			// the same text.
			Participant participantMultiplayer=getParticipantByRoomPosition(parseNewMessage(messageString)); // identifico il partecipante dell'albero di partecipanti
			DebugLog.log("GoogleGameManager messageReceiverManager participantMultiplayer != null?: "+(participantMultiplayer!=null));
			if(participantMultiplayer!=null){
				DebugLog.log("GoogleGameManager messageReceiverManager GIOCATORE_DI_TURNO: "+Game.getInstance().getStateStore().getValue("giocatore_di_turno"));
				DebugLog.log("GoogleGameManager messageReceiverManager participantMultiplayer.getPositionGameTable(): "+participantMultiplayer.getPositionGameTable());
				// il contenuto del messaggio segue il primo "="
				int prefixPosition=messageString.indexOf("=");
				if(prefixPosition>=0)
					applyManagerProperty(messageString.substring(prefixPosition+1),participantMultiplayer);
			}
		}catch(Exception e){
			Log.e("Scopa","Exception GoogleGameManager messageReceiverManager");
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other abort methods this one ignores removeGame, and on the tenth call it resets
	 * the counter and calls deleteMe(true) instead of simply stopping.
	 */
	public final void abortReadTimeRoom(){
		try{
			DebugLog.log("GoogleGameManager abortReadTimeRoom removeGameBoolean: "+removeGame);
			DebugLog.log("GoogleGameManager abortReadTimeRoom counterAbortReadTimeRoom: "+counterAbortReadTimeRoom);
			counterAbortReadTimeRoom++;
			if(counterAbortReadTimeRoom==10){
				counterAbortReadTimeRoom=0;
				deleteMe(true);

			}else CustomApplication.startAbortReadTimeRoomTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * metodo di salvataggio del livello di Gioco
	 * @param byteArray byte array del livello di gioco
	 * @param descriptionString stringa descrittiva
	 */
	public void saveLivelloGame(final byte[] byteArray,final String descriptionString) {
		try{
			if(getActivityContext()==null||GoogleSignIn.getLastSignedInAccount(getActivityContext())==null)
				return;
			final SnapshotsClient snapshotsClient=Games.getSnapshotsClient(getActivityContext(),GoogleSignIn.getLastSignedInAccount(getActivityContext()));
			if(snapshotsClient==null)
				return;

			DebugLog.log("GoogleGameManager executeLivelloGameSaving byteArray: "+byteArray);

			// nome dello snapshot
			final String fileNameString="livelloDiGioco";

			// Opening with createIfNotFound true creates the snapshot on the first save. On a
			// conflict DataOrConflict.getData() returns null, so this save is skipped; a failed
			// open throws from getResult into the catch below.
			snapshotsClient.open(fileNameString,true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>(){
				@Override
				public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task){
					try{
						if(task==null||task.getResult()==null)
							return;
						Snapshot snapshot=task.getResult().getData();
						DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot != null: "+(snapshot!=null));
						if(snapshot!=null){
							snapshot.getSnapshotContents().writeBytes(byteArray);
							DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot writeBytes");
							//Create the change operation
							SnapshotMetadataChange metadataChange=new SnapshotMetadataChange.Builder().setDescription(descriptionString).build();
							DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot metadataChange");
							//Commit the operation
							snapshotsClient.commitAndClose(snapshot,metadataChange);
							DebugLog.log("GoogleGameManager executeLivelloGameSaving snapshot commitAndClose");
						}
					}catch(Exception e){
						Log.e("Scopa","Exception GoogleGameManager executeLivelloGameSaving onComplete");
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			Log.e("Scopa","Exception GoogleGameManager executeLivelloGameSaving");
			e.printStackTrace();
		}
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data){
		try{
			// Only a successful sign-in result goes on to handleConnected; a failed or cancelled
			// one is logged and not retried here.
			if(requestCode==9001){ // RC_SIGN_IN: sign-in con google
				GoogleSignInResult result=Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				if(result==null||!result.isSuccess()){
					DebugLog.log("GoogleGameManager onActivityResult RC_SIGN_IN not success");
					return;
				}
				handleConnected(result.getSignInAccount());
			}else if(requestCode==23423){ // PROFILE_PLAY_GIOCHI_REQUEST_CODE
				DebugLog.log("GoogleGameManager onActivityResult PROFILE_PLAY_GIOCHI_REQUEST_CODE resultCode: "+resultCode);
			}
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Same ten-call retry cycle as abortMessageReceiver, for the Sbarazzino NR table timer.
	 */
	public final void abortSbarazzinoNRTavoloDisponibileListener(){
		try{
			DebugLog.log("GoogleGameManager abortSbarazzinoNRTavoloDisponibileListener counterAbortMessageListener: "+counterAbortSbarazzinoNRTavoloDisponibileListener);
			DebugLog.log("GoogleGameManager abortSbarazzinoNRTavoloDisponibileListener removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortSbarazzinoNRTavoloDisponibileListener++;
			if(counterAbortSbarazzinoNRTavoloDisponibileListener==10)
				counterAbortSbarazzinoNRTavoloDisponibileListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortSbarazzinoNRTavoloDisponibileTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * metodo di salvataggio dei Sfidanti di Gioco
	 * @param byteArray byte array dei Sfidanti di gioco
	 * @param descriptionString stringa descrittiva
	 */
	public void saveSfidantiGame(final byte[] byteArray,final String descriptionString) {
		try{
			if(getActivityContext()==null||GoogleSignIn.getLastSignedInAccount(getActivityContext())==null)
				return;
			final SnapshotsClient snapshotsClient=Games.getSnapshotsClient(getActivityContext(),GoogleSignIn.getLastSignedInAccount(getActivityContext()));
			if(snapshotsClient==null)
				return;

			DebugLog.log("GoogleGameManager executeSfidantiGameSaving byteArray: "+byteArray);
			// new String(byteArray) decodes with the platform default charset and throws on a null
			// array, which ends the save in the outer catch before anything is opened.
			DebugLog.log("GoogleGameManager executeSfidantiGameSaving String: "+new String(byteArray));

			// nome dello snapshot
			final String fileNameString="sfidanti";

			// Same open, conflict and commit rules as saveLivelloGame, under the snapshot name
			// "sfidanti".
			snapshotsClient.open(fileNameString,true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>(){
				@Override
				public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task){
					try{
						if(task==null||task.getResult()==null)
							return;
						Snapshot snapshot=task.getResult().getData();
						if(snapshot==null)
							return;
						DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot != null: "+(snapshot!=null));
						if(snapshot!=null){
							snapshot.getSnapshotContents().writeBytes(byteArray);
							DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot writeBytes");
							//Create the change operation
							SnapshotMetadataChange metadataChange=new SnapshotMetadataChange.Builder().setDescription(descriptionString).build();
							DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot metadataChange");
							//Commit the operation
							snapshotsClient.commitAndClose(snapshot,metadataChange);
							DebugLog.log("GoogleGameManager executeSfidantiGameSaving snapshot commitAndClose");
						}
					}catch(Exception e){
						Log.e("Scopa","Exception GoogleGameManager executeSfidantiGameSaving onComplete");
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			Log.e("Scopa","Exception GoogleGameManager executeSfidantiGameSaving");
			e.printStackTrace();
		}
	}

	public final void handleConnected(GoogleSignInAccount googleSignInAccount){
		try{
			DebugLog.log("GoogleGameManager onConnected(): connected to Google APIs mSignedInAccount != googleSignInAccount : "+(signInAccount!=googleSignInAccount));

			// A null account leaves the previous signInAccount in place.
			if(googleSignInAccount==null)
				return;
			signInAccount=googleSignInAccount;

			firebaseAuthWithPlayGames(googleSignInAccount); // firebase
			// Each load sits in its own try so a failure in one still lets the other load and the
			// player lookup run. Statistics load only while the store is not loaded, challengers
			// only while ChallengerManager is not dirty.
			try{
				if(!StatisticsStore.getInstance().isLoaded())
					loadStatisticsSnapshot();
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				if(!ChallengerManager.getInstance().isDirty())
					loadSfidantiSnapshot();
			}catch(Exception e){
				e.printStackTrace();
			}

			// setInfoUser, setup and refresh run only after the current player is fetched; the
			// Player value itself is not used.
			Games.getPlayersClient(getActivityContext(),googleSignInAccount).getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>(){
				@Override
				public void onSuccess(Player currentPlayer){
					GoogleGameManager.this.setInfoUser("onConnected");
					onConnectedSetup(GoogleGameManager.this);
					onConnectedRefresh(GoogleGameManager.this);
				}
			}).addOnFailureListener(createFailureListener("There was a problem getting the player id!"));
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Same ten-call retry cycle as abortMessageReceiver, for the Sbarazzino table timer.
	 */
	public final void abortSbarazzinoTavoloDisponibileListener(){
		try{
			DebugLog.log("GoogleGameManager abortSbarazzinoTavoloDisponibileListener counterAbortMessageListener: "+counterAbortSbarazzinoTavoloDisponibileListener);
			DebugLog.log("GoogleGameManager abortSbarazzinoTavoloDisponibileListener removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortSbarazzinoTavoloDisponibileListener++;
			if(counterAbortSbarazzinoTavoloDisponibileListener==10)
				counterAbortSbarazzinoTavoloDisponibileListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortSbarazzinoTavoloDisponibileTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * metodo di salvataggio delle statistiche di Gioco
	 * @param byteArray byte array delle statistiche di gioco
	 * @param descriptionString stringa descrittiva
	 */
	public void saveStatisticheGame(final byte[] byteArray,final String descriptionString) {
		try{
			if(getActivityContext()==null||GoogleSignIn.getLastSignedInAccount(getActivityContext())==null)
				return;
			final SnapshotsClient snapshotsClient=Games.getSnapshotsClient(getActivityContext(),GoogleSignIn.getLastSignedInAccount(getActivityContext()));
			if(snapshotsClient==null)
				return;

			DebugLog.log("GoogleGameManager executeStastisticheGameSaving byteArray: "+byteArray);
			DebugLog.log("GoogleGameManager executeStastisticheGameSaving String: "+new String(byteArray));

			// nome dello snapshot
			final String fileNameString="statistics";

			// Same open, conflict and commit rules as saveLivelloGame, under the snapshot name
			// "statistics".
			snapshotsClient.open(fileNameString,true).addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>(){
				@Override
				public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task){
					try{
						if(task==null||task.getResult()==null)
							return;
						Snapshot snapshot=task.getResult().getData();
						DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot != null: "+(snapshot!=null));
						if(snapshot!=null){
							snapshot.getSnapshotContents().writeBytes(byteArray);
							DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot writeBytes");
							//Create the change operation
							SnapshotMetadataChange metadataChange=new SnapshotMetadataChange.Builder().setDescription(descriptionString).build();
							DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot metadataChange");
							//Commit the operation
							snapshotsClient.commitAndClose(snapshot,metadataChange);
							DebugLog.log("GoogleGameManager executeStastisticheGameSaving snapshot commitAndClose onComplete");
						}
					}catch(Exception e){
						Log.e("Scopa","Exception GoogleGameManager executeStastisticheGameSaving onComplete");
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e){
			Log.e("Scopa","Exception GoogleGameManager executeStastisticheGameSaving");
			e.printStackTrace();
		}
	}

	public void handleDisconnected() {
		DebugLog.log("GoogleGameManager onDisconnected()");
	}
	/**
	 * Same ten-call retry cycle as abortMessageReceiver, for the Scopa Asso NR table timer.
	 */
	public final void abortScopaAssoNRTavoloDisponibileListener(){
		try{
			DebugLog.log("GoogleGameManager abortScopaAssoNRTavoloDisponibileListener counterAbortMessageListener: "+counterAbortScopaAssoNRTavoloDisponibileListener);
			DebugLog.log("GoogleGameManager abortScopaAssoNRTavoloDisponibileListener removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortScopaAssoNRTavoloDisponibileListener++;
			if(counterAbortScopaAssoNRTavoloDisponibileListener==10)
				counterAbortScopaAssoNRTavoloDisponibileListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortScopaAssoNRTavoloDisponibileTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Entro nella partita dell'amico impostata da requestFriendMatch
	 * @param CHIAMATO_DA sorgente della chiamata, usata solo nel log
	 */
	public void findFriendMatchOnline2(String CHIAMATO_DA){
		try{
			DebugLog.log("GoogleGameManager findFriendMatchOnline() sorgente: "+CHIAMATO_DA);
			DebugLog.log("GoogleGameManager findFriendMatchOnline() 1");
			// The invite is accepted only when both fields were set by requestFriendMatch; a null
			// friendMatchmaker throws here and ends in the catch.
			if(friendVariantGame==-1||friendMatchmaker.equals(""))
				return;
			DebugLog.log("GoogleGameManager findFriendMatchOnline() 2");

			resetMatchState();
			if(getActivityContext()!=null)
				getActivityContext().viewGameOnlineDialog(false,false,"");
			this.variantModeMultiplayerGame=friendVariantGame;
			friendMatchPending=false;

			DebugLog.log("GoogleGameManager findFriendMatchOnline matchmaker: "+friendMatchmaker);
			DebugLog.log("GoogleGameManager findFriendMatchOnline nextVariantGame: "+friendVariantGame);
			// Pointing gameReference and multiplayerGameId at the friend's game id makes this
			// device join that game node rather than its own.
			gameReference=gamesReference.child(friendMatchmaker); // faccio il puntamento con game origine
			this.multiplayerGameId=friendMatchmaker; // imposto col gameId dell'altro
			// reset variabili invito
			friendVariantGame=-1;
			friendMatchmaker="";
			DebugLog.log("GoogleGameManager findFriendMatchOnline matchGameReference != null: "+(gameReference!=null));
			attachGameListener(false);
			DebugLog.log("GoogleGameManager findFriendMatchOnline variantModeMultiplayerGame: "+this.variantModeMultiplayerGame);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void handlePauseGame() {
		DebugLog.log("GoogleGameManager onPauseGame");
	}
	/**
	 * Same ten-call retry cycle as abortMessageReceiver, for the Scopa Asso table timer.
	 */
	public final void abortScopaAssoTavoloDisponibileListener(){
		try{
			DebugLog.log("GoogleGameManager abortScopaAssoTavoloDisponibileListener counterAbortScopaAssoTavoloDisponibileListener: "+counterAbortScopaAssoTavoloDisponibileListener);
			DebugLog.log("GoogleGameManager abortScopaAssoTavoloDisponibileListener removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortScopaAssoTavoloDisponibileListener++;
			if(counterAbortScopaAssoTavoloDisponibileListener==10)
				counterAbortScopaAssoTavoloDisponibileListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortScopaAssoTavoloDisponibileTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Imposto la partita dell'amico: se non sono già in stanza entro subito, altrimenti chiudo prima la stanza attuale
	 * @param friendMatchmaker String id amico interessato
	 * @param nextVariantGame variante gioco
	 */
	public void requestFriendMatch(String friendMatchmaker, int nextVariantGame){
		try{
			DebugLog.log("GoogleGameManager findFriendMatchOnline idGameMultiplayerString: "+multiplayerGameId);
			DebugLog.log("GoogleGameManager findFriendMatchOnline gameStartBoolean: "+gameStartFlag);
			DebugLog.log("GoogleGameManager findFriendMatchOnline matchmaker: "+friendMatchmaker);
			DebugLog.log("GoogleGameManager findFriendMatchOnline variantGame: "+nextVariantGame);

			this.friendMatchmaker=friendMatchmaker;
			friendVariantGame=nextVariantGame;

			// When already in a room or a game has started, the invite stays stored in the fields
			// and checkAbort runs instead of joining.
			if(this.multiplayerGameId.equals("") &&!gameStartFlag) // se non già presente in stanza, accetto l'invito
				findFriendMatchOnline2("findFriendMatchOnline a due parametri");
			else checkAbort(this.multiplayerGameId,2,3);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Cerco un utente online, attivo negli ultimi 5 minuti, non già selezionato
	 */
	public void queryUserOnlineInvited(final List<String> utentiSelezionatiList){
		try{
			DebugLog.log("GoogleGameManager queryUserOnlineInvited utentiSelezionatiList: "+utentiSelezionatiList);
			// 300000 ms is five minutes. Ordering by time ascending with limitToFirst(2) returns
			// the two oldest entries in that window, so at most one user is picked from those two,
			// and if both are already selected the list comes back empty.
			final Query queryOnlineUsers=onlineUsersReference.orderByChild("time").startAt(System.currentTimeMillis()-300000L).limitToFirst(2);
			queryOnlineUsers.addValueEventListener(new ValueEventListener(){
				@Override
				public void onDataChange(DataSnapshot dataSnapshot){
					ArrayList<String> utentiList=new ArrayList<>();
					for(DataSnapshot dataSnapshotCurrent: dataSnapshot.getChildren()){
						DebugLog.log("GoogleGameManager queryUserOnlineInvited key: "+dataSnapshotCurrent.getKey());
						if(dataSnapshotCurrent==null||(utentiSelezionatiList!=null&&utentiSelezionatiList.contains(dataSnapshotCurrent.getKey())))
							continue;
						utentiList.add(dataSnapshotCurrent.getKey());
						break; // ne basta uno
					}
					CustomApplication.getCurrentMainActivity().generateInviteNotifications(utentiList);
					// Removing the listener after the first delivery makes this a one-shot read.
					queryOnlineUsers.removeEventListener(this);
				}
				@Override
				public void onCancelled(DatabaseError databaseError){
					DebugLog.log("GoogleGameManager queryUserOnlineInvited onCancelled: "+databaseError.toException());
					// On cancel the callback gets null, not an empty list.
					CustomApplication.getCurrentMainActivity().generateInviteNotifications(null);
					queryOnlineUsers.removeEventListener(this);
				}
			});
		}catch(Exception e) {
			Log.e("Scopa","Exception GoogleGameManager queryUserOnlineInvited");
			e.printStackTrace();
		}
	}

	/**
	 * Same ten-call retry cycle as abortMessageReceiver, for the Scopa Classica table timer.
	 */
	public final void abortScopaClassicaTavoloDisponibileListener(){
		try{
			DebugLog.log("GoogleGameManager abortScopaClassicaTavoloDisponibileListener counterAbortScopaClassicaTavoloDisponibileListener: "+counterAbortScopaClassicaTavoloDisponibileListener);
			DebugLog.log("GoogleGameManager abortScopaClassicaTavoloDisponibileListener removeGameBoolean: "+removeGame);
			if(removeGame) return;
			counterAbortScopaClassicaTavoloDisponibileListener++;
			if(counterAbortScopaClassicaTavoloDisponibileListener==10)
				counterAbortScopaClassicaTavoloDisponibileListener=0;
			else if(getActivityContext()!=null&&getActivityContext().getApplication()!=null)
				((CustomApplication) getActivityContext().getApplication()).startAbortScopaClassicaTavoloDisponibileTimer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
