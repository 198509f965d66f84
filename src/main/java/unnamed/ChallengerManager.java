/*
 * Keeps a shared, newest-first list of challenger entries, each one string "name nickname
 * playerId", and stores it in the "sfidanti" SharedPreferences file as one "+"-joined value under
 * the key "sfidanti". addChallenger edits the list in memory and then calls saveToSnapshot, which
 * goes through getChallengersString to write the list to preferences and send the same text to the
 * game snapshot. storeChallengersString works the other way: it writes an incoming joined string,
 * rebuilds the list through loadChallengers and refreshes the on-screen challenge list. Most
 * methods catch and log every exception, so a failure leaves the list as far as it got.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.dt.scopa.ui.CustomApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ChallengerManager {
    public static ChallengerManager instance=null;

    /**
     * The capacity of 10 is only an initial size; the ten-entry limit comes from addChallenger,
     * not from loadChallengers.
     */
    public List<String> challengers = new ArrayList<String>(10);
    /**
     * Set by storeChallengersString. While it is true, later incoming strings are ignored until
     * setDirty(false) is called.
     */
    public boolean dirty = false;

    synchronized public static ChallengerManager getInstance() {
        if (instance == null)
            instance = new ChallengerManager();

        return instance;
    }
    public void addChallenger(String playerId, String name, String nickname){
        try {
            int i = 0;
            String stringaDaCercare = null;
            String stringaNew = null;

            // A blank nickname is never stored, because the nickname is the field used to find
            // entries again.
            if (nickname == null || nickname.equals(""))
                return;
            if (challengers == null)
                challengers = new ArrayList<String>(10);

            // With "Anna anna77 p123" at index 4, adding nickname "anna77" finds " anna77 ",
            // removes index 4 and inserts the rebuilt entry at index 0. The method returns right
            // after, so no duplicate is added and the size does not change.
            for (i = 0;i < challengers.size(); i++){
                stringaDaCercare = challengers.get(i);
                // An entry whose nickname field is this nickname counts; it is moved to the front
                // with the new name and id.
                if (stringaDaCercare != null && stringaDaCercare.indexOf(" " + nickname + " ") != -1) {
                    // la stringa da aggiungere è già presente (basta analizzare il nickname visto che id, nickname e nome sono messi insieme) quindi dovrebbe essere sicuramente la
                    // stessa e quindi va rimossa e aggiunta in testa alla lista
                    challengers.remove(i);
                    stringaNew = name + " " + nickname + " " + playerId;
                    challengers.add(0, stringaNew);
                    DebugLog.log("SfidantiManager addSfidante stringa già presente sfidantiArrayList: " + challengers);
                    saveToSnapshot();
                    return;
                }
            }

            // The test is for exactly ten entries: adding to a list of ten drops the oldest, at
            // index 9, so the size stays at ten. A longer list loaded from preferences is not
            // trimmed.
            if (challengers.size() == 10)
                challengers.remove(9);

            DebugLog.log("SfidantiManager addSfidante id: " + playerId);
            DebugLog.log("SfidantiManager addSfidante nome: " + name);
            DebugLog.log("SfidantiManager addSfidante nickname: " + nickname);
            stringaNew = name + " " + nickname + " " + playerId;
            challengers.add(0, stringaNew);

            DebugLog.log("SfidantiManager addSfidante sfidantiArrayList: " + challengers);
            // This is the only step here that writes preferences, and it writes nothing when the
            // user is not signed in or no main activity is current.
            saveToSnapshot();
        } catch (Exception ex) {
            Log.e("Scopa", "Exception SfidantiManager "+ "addSfidante message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    /**
     * StringTokenizer skips empty tokens, so a missing or empty value gives an empty list and
     * "a++b" gives two entries. A "+" inside a name would split that entry in two.
     */
    public void loadChallengers(Context context){
        try {
            if (context == null)
                return;

            if (challengers == null)
                challengers = new ArrayList<String>(10);
            else
                challengers.clear();

            SharedPreferences sharedPref = context.getSharedPreferences("sfidanti",Context.MODE_PRIVATE);
            String sfidanti = sharedPref.getString("sfidanti", "");
            StringTokenizer st = new StringTokenizer(sfidanti, "+");
            String oneSfidante = null;

            while (st.hasMoreTokens()) {
                oneSfidante = st.nextToken();
                challengers.add(oneSfidante);
            }
        }
        catch (Exception ex){
            Log.e("Scopa", "Exception SfidantiManager "+ "creaListaSfidanti message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    public void storeChallengersString(Context context, String challengersString){
        try {
            // Only the first non-empty string is accepted while the manager is not dirty. Setting
            // dirty at the end makes later calls return here until setDirty(false).
            if (isDirty() || context == null || challengersString == null || challengersString.equals(""))
                return;

            SharedPreferences sharedPref = context.getSharedPreferences("sfidanti",Context.MODE_PRIVATE);
            sharedPref.edit().putString("sfidanti",challengersString).commit();
            loadChallengers(context);
            if (CustomApplication.getCurrentMainActivity() != null)
                CustomApplication.getCurrentMainActivity().refreshChallengeList();
            setDirty(true);
        }
        catch (Exception ex){
            Log.e("Scopa", "Exception SfidantiManager "+ "creaListaSfidanti con due argomenti message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    /**
     * Returns the first space-separated word of the first entry that contains the nickname with a
     * space on each side, for example "Anna" for "anna77". It returns "" on blank input, on no
     * match or on an exception.
     */
    public String getNameByNickname(String nickName){
        int i = 0;
        String stringaDaCercare = null;
        String[] vettore = null;

        if (nickName == null || nickName.equals(""))
            return "";
        if (challengers == null || challengers.size() == 0)
            return "";

        try {
            for (i = 0; i < challengers.size(); i++) {
                stringaDaCercare = challengers.get(i);
                if (stringaDaCercare != null && stringaDaCercare.indexOf(" " + nickName + " ") != -1) {
                    vettore = stringaDaCercare.split(" ");
                    if (vettore != null)
                        return vettore[0];
                    return "";
                }
            }
        } catch (Exception ex) {
            Log.e("Scopa", "Exception SfidantiManager " + "getNome message: " + ex.getMessage());
            ex.printStackTrace();
        }
        return "";
    }
    public List<String> getChallengers(){
        return challengers;
    }
    /**
     * Writes the current list first and then reads it back, so the result is the list just
     * written, in the form that loadChallengers parses.
     */
    public String getChallengersString(Context context){
        try {
            if (context == null)
                return "";

            saveChallengers(context);
            SharedPreferences sharedPref = context.getSharedPreferences("sfidanti",Context.MODE_PRIVATE);
            String sfidanti = sharedPref.getString("sfidanti", "");
            return sfidanti;
        }
        catch (Exception ex){
            Log.e("Scopa", "Exception SfidantiManager "+ "creaListaSfidanti con due argomenti message: " + ex.getMessage());
            ex.printStackTrace();
        }
        return "";
    }
    public boolean isDirty() {
        return dirty;
    }
    /**
     * Joins the entries with "+" and adds no trailing separator: ["A a 1", "B b 2"] becomes "A a
     * 1+B b 2", and an empty list stores "".
     */
    public void saveChallengers(Context context){
        int i = 0;

        if (context == null)
            return;

        try {
            SharedPreferences sharedPref = context.getSharedPreferences("sfidanti",Context.MODE_PRIVATE);

            String listaStringata = "";
            DebugLog.log("SfidantiManager salvaListaSfidanti sfidantiArrayList.size(): " + challengers.size());
            for (i = 0; i < challengers.size(); i++) {
                if (i > 0)
                    listaStringata += "+";
                listaStringata += challengers.get(i);
            }
            DebugLog.log("SfidantiManager salvaListaSfidanti listaStringata: " + listaStringata);
            sharedPref.edit().putString("sfidanti",listaStringata).commit();
        }
        catch (Exception ex){
            Log.e("Scopa", "Exception SfidantiManager "+ "salvaListaSfidanti message: " + ex.getMessage());
            ex.printStackTrace();
        }

    }
    /**
     * Needs a signed-in user and a current main activity, which also serves as the Context for the
     * preference write. The text is sent as bytes in the platform default charset, with a fixed
     * description.
     */
    public final void saveToSnapshot() {
        if (!GoogleGameManager.getInstance().isSignedIn() || CustomApplication.getCurrentMainActivity() == null)
            return;

        try {
            GoogleGameManager.getInstance().saveSfidantiGame(getChallengersString(CustomApplication.getCurrentMainActivity()).getBytes(), "Sfidanti di gioco");
        }
        catch (Exception ex){
            Log.e("Scopa", "Exception SfidantiManager "+ "salvaSfidantiInSnapshot");
            ex.printStackTrace();
        }

    }
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
