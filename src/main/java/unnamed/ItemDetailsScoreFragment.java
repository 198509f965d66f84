/*
 * Shows one page of the end-of-hand score detail: the cards each side collected for one category,
 * a count and a score per side, and a face comparing the two scores. onCreate reads the page
 * number and deck style from the arguments. onCreateView binds the views, builds forty card views
 * (ten ranks in four suits) scaled from CardImageLoader bitmaps, then calls refresh. setUserCards
 * and setAndroidCards store the lists that refresh lays out and that it combines with values read
 * from the GameStateManager state store. changeTypeCard swaps the bitmaps in the existing card
 * views when the deck style changes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.images.ImageManager;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.CustomTextView;
import it.dt.scopa.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Questo fragment mostra il dettaglio del punteggio sia di utente che di Android.
 */
public class ItemDetailsScoreFragment extends Fragment {

    /**
     * Page number from the CURRENT_PAGE argument, 0 if absent; refresh handles 1 to 4, and any
     * other value leaves both counts and scores at zero.
     */
    public int currentPage;
    /**
     * Deck style key passed to CardImageLoader; it starts as the TYPE_CARD argument and
     * changeTypeCard replaces it with a trimmed value.
     */
    public String cardType;
    /**
     * Cards listed in the user column; a null entry becomes an invisible placeholder, and refresh
     * turns a null list into an empty one.
     */
    public List<GameStateManager.Card> userCards;
    public List<GameStateManager.Card> androidCards;
    /**
     * Scroll containers of the two card columns; refresh scrolls both back to the top after
     * rebuilding.
     */
    public ScrollView userScrollView;
    public ScrollView androidScrollView;
    /**
     * Shows a plain, smiling or sad face depending on how userScore compares with androidScore.
     */
    public ImageView faceImage;
    public CustomTextView userNameView;
    public CustomTextView androidNameView;
    public CustomTextView userHeaderView;
    public CustomTextView androidHeaderView;
    public LinearLayout userHeaderLayout;
    public LinearLayout androidHeaderLayout;
    public ImageView userPhoto;
    public ImageView androidPhoto;

    /**
     * Ten card views per suit, indexed by rank minus one; refresh reuses these same objects, so
     * every suit and rank pair maps to exactly one view.
     */
    public ImageView[] denierImages = new ImageView[10];
    public ImageView[] cupImages = new ImageView[10];
    public ImageView[] swordImages = new ImageView[10];
    public ImageView[] clubImages = new ImageView[10];
    /**
     * These stay null until onCreateView binds them, and refresh returns at once while either
     * column layout is null.
     */
    public LinearLayout userCardsLayout = null;
    public LinearLayout androidCardsLayout = null;
    /**
     * Count labels show list sizes or the page 2 base value sum; score labels show the page score
     * taken from the state store.
     */
    public CustomTextView userCountView = null;
    public CustomTextView androidCountView = null;
    public CustomTextView userScoreView = null;
    public CustomTextView androidScoreView = null;

    /**
     * Does nothing for a null or blank value, or for one equal to the current cardType after
     * trimming; otherwise it stores the trimmed value and reloads all forty bitmaps into the
     * existing views, so cards already placed in a column change style in place. It expects
     * onCreateView to have filled the arrays; if it has not, the exception is caught and logged.
     */
    public void changeTypeCard(String newTypeCard) {
        try {
            if (newTypeCard==null || (newTypeCard!=null&&newTypeCard.trim().equals(""))) {
                return;
            } else if (newTypeCard!=null&&
                    !newTypeCard.trim().equals(cardType)) {
                cardType = newTypeCard.trim();
            } else if (newTypeCard!=null&&
                    newTypeCard.trim().equals(cardType)) {
                return;
            }

            // Suit codes 'd', 'c', 's' and 'b' are each loaded with ranks i + 1, from 1 to 10.
            for (byte i = 0; i < 10; i++) {
                DebugLog.log("ItemDetailsScoreFragment changeTypeCard newTypeCard: "+newTypeCard+" index: "+i);


                Bitmap bitmap;

                // The view shows a copy scaled to 0.8, but its layout size below is taken from the
                // unscaled bitmap.
                bitmap = CardImageLoader.loadCardImage(
                        (byte) 'd',(byte)(i+1),cardType);
                denierImages[i].setImageBitmap(ImageUtils.scaleBitmap(bitmap, 0.8f, 0.8f));
                // Only a view already added to a column has LinearLayout params; a view not in
                // either column gets just the new bitmap.
                if (denierImages[i].getLayoutParams() != null) {
                    ((LinearLayout.LayoutParams) denierImages[i].getLayoutParams()).width = bitmap.getWidth();
                    ((LinearLayout.LayoutParams) denierImages[i].getLayoutParams()).height = bitmap.getHeight();
                }
                // Needed so the changed width and height are measured again.
                denierImages[i].requestLayout();

                bitmap = CardImageLoader.loadCardImage((byte) 'c',(byte)(i+1),cardType);
                cupImages[i].setImageBitmap(ImageUtils.scaleBitmap(bitmap, 0.8f, 0.8f));
                if (cupImages[i].getLayoutParams() != null) {
                    ((LinearLayout.LayoutParams) cupImages[i].getLayoutParams()).width = bitmap.getWidth();
                    ((LinearLayout.LayoutParams) cupImages[i].getLayoutParams()).height = bitmap.getHeight();
                }
                cupImages[i].requestLayout();

                bitmap = CardImageLoader.loadCardImage((byte) 's',(byte)(i+1),cardType);
                swordImages[i].setImageBitmap(ImageUtils.scaleBitmap(bitmap, 0.8f, 0.8f));
                if (swordImages[i].getLayoutParams() != null) {
                    ((LinearLayout.LayoutParams) swordImages[i].getLayoutParams()).width = bitmap.getWidth();
                    ((LinearLayout.LayoutParams) swordImages[i].getLayoutParams()).height = bitmap.getHeight();
                }
                swordImages[i].requestLayout();

                bitmap = CardImageLoader.loadCardImage((byte) 'b',(byte)(i+1),cardType);
                clubImages[i].setImageBitmap(ImageUtils.scaleBitmap(bitmap, 0.8f, 0.8f));
                if (clubImages[i].getLayoutParams() != null) {
                    ((LinearLayout.LayoutParams) clubImages[i].getLayoutParams()).width = bitmap.getWidth();
                    ((LinearLayout.LayoutParams) clubImages[i].getLayoutParams()).height = bitmap.getHeight();
                }
                clubImages[i].requestLayout();
            }
        } catch (Exception e) {
            Log.e("Scopa","Exception ItemDetailScoreFragment changeTypeCard");
            e.printStackTrace();
        }
    }

    /**
     * Public no-argument constructor that the fragment framework uses to create the fragment
     * again; all the state it needs comes from the arguments bundle.
     */
    public ItemDetailsScoreFragment() {
    }

    /**
     * Rebuilds both card columns from userCards and androidCards, computes each side's count and
     * score for currentPage, and updates the labels and the face; any exception is logged and
     * stops the refresh partway.
     */
    public void refresh() {
        try {
            // A call before onCreateView has bound the views does nothing; onCreateView calls
            // refresh itself once the views exist.
            if (userCardsLayout == null || androidCardsLayout == null) {
                return;
            }

            final GameStateManager.StateStore stateStore = GameStateManager.getInstance().getStateStore();

            refreshUserHeader();

            // Opponent header: hides the header text and shows the launcher icon as the opponent's
            // photo.
            androidHeaderView.setVisibility(View.GONE);
            androidPhoto.setImageResource(R.drawable.ic_launcher);
            androidPhoto.setVisibility(View.VISIBLE);
            // The photo's LinearLayout params exist only after layout, so a one-shot listener sets
            // it to an ImageUtils.imageSize square and then removes itself.
            ViewTreeObserver vto = androidPhoto.getViewTreeObserver();

            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            ItemDetailsScoreFragment.this.
                                    getAndroidPhoto().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                    getAndroidPhoto().getLayoutParams()).width = ImageUtils.imageSize;
                            ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                    getAndroidPhoto().getLayoutParams()).height = ImageUtils.imageSize;
                            ItemDetailsScoreFragment.this.
                                    getAndroidPhoto().requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // Name choice: the opponent's display name if it is non-empty; otherwise blank when
            // the inizio_partita_multiplayer flag is set; otherwise the android_team_name string.
            if (GoogleGameManager.getInstance().getOpponentDisplayName()!=null
                    &&!GoogleGameManager.getInstance().getOpponentDisplayName().equals("")) {
                androidNameView.setText(GoogleGameManager.getInstance().getOpponentDisplayName());
            } else if(GameStateManager.getInstance().getStateStore()
                    .getBoolean("inizio_partita_multiplayer")) {
                androidNameView.setText("");
            }else {
                androidNameView.setText(getResources().getString(R.string.android_team_name));
            }
            androidNameView.setVisibility(View.VISIBLE);
            androidHeaderLayout.setVisibility(View.VISIBLE);

            // Replacing null lists with empty ones lets the loops and size calls below run.
            if (this.userCards == null) {
                userCards = new ArrayList<>();
            }
            if (this.androidCards == null) {
                androidCards = new ArrayList<>();
            }

            // The card views are shared across refreshes, and addView throws for a view that still
            // has a parent, so both columns are emptied before they are filled again.
            userCardsLayout.removeAllViews();
            androidCardsLayout.removeAllViews();
            for (byte j = 0; j < userCards.size(); j++) {
                GameStateManager.Card card = userCards.get(j);
                ImageView view;
                if (card != null) {
                    // Suit code of the card, compared with the same characters used when the
                    // images were loaded.
                    byte seed = card.getSuit();
                    // A suit code outside the four cases falls back to the cup images.
                    ImageView[] listImages = cupImages;
                    switch (seed) {
                        case 'd':
                            listImages = denierImages;
                            break;
                        case 'b':
                            listImages = clubImages;
                            break;
                        case 'c':
                            listImages = cupImages;
                            break;
                        case 's':
                            listImages = swordImages;
                            break;
                    }
                    // Ranks 1 to 10 map to indexes 0 to 9; for example, the seven of swords ('s',
                    // 7) uses swordImages[6].
                    view = listImages[card.getRank() - 1];
                    userCardsLayout.addView(view);
                } else {
                    // A null card gets a new invisible view sized ImageUtils.emptyWidth by
                    // ImageUtils.emptyHeight, which keeps its slot in the column; its size is set
                    // after addView because it has no params before then.
                    view = new ImageView(getActivity().getApplicationContext());
                    userCardsLayout.addView(view);
                    ((LinearLayout.LayoutParams) view.getLayoutParams()).width = ImageUtils.emptyWidth;
                    ((LinearLayout.LayoutParams) view.getLayoutParams()).height = ImageUtils.emptyHeight;
                    view.requestLayout();
                    view.setVisibility(View.INVISIBLE);
                }
                // Copies the current params, keeping the width and height, and adds 5-pixel top
                // and bottom margins between cards.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getLayoutParams());
                params.setMargins(0, 5, 0, 5);
                view.setLayoutParams(params);
            }
            // Same steps for the opponent column, with the same cup fallback for an unknown suit.
            for (byte j = 0; j < androidCards.size(); j++) {
                GameStateManager.Card card = androidCards.get(j);
                ImageView view;
                if (card != null) {
                    byte seed = card.getSuit();
                    ImageView[] listImages = cupImages;
                    switch (seed) {
                        case 'd':
                            listImages = denierImages;
                            break;
                        case 'b':
                            listImages = clubImages;
                            break;
                        case 'c':
                            listImages = cupImages;
                            break;
                        case 's':
                            listImages = swordImages;
                            break;
                    }
                    view = listImages[card.getRank() - 1];
                    androidCardsLayout.addView(view);
                } else {
                    view = new ImageView(getActivity().getApplicationContext());
                    androidCardsLayout.addView(view);
                    ((LinearLayout.LayoutParams) view.getLayoutParams()).width = ImageUtils.emptyWidth;
                    ((LinearLayout.LayoutParams) view.getLayoutParams()).height = ImageUtils.emptyHeight;
                    view.requestLayout();
                    view.setVisibility(View.INVISIBLE);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getLayoutParams());
                params.setMargins(0, 5, 0, 5);
                view.setLayoutParams(params);
            }

            int colorUser = 0;
            int denierUser = 0;
            int userCount = 0;
            int scopaUser = 0;
            int userScore = 0;
            int androidScore = 0;
            int colorAndroid = 0;
            int denierAndroid = 0;
            int androidCount = 0;
            int scopaAndroid = 0;

            // Count per page: pages 1, 3 and 4 show list sizes, including null placeholders; page
            // 2 adds getBaseValue over the non-null cards, for example base values 21 and 18 give
            // 39.
            switch (currentPage) {
                case 1:
                    userCount = userCards.size();
                    androidCount = androidCards.size();
                    break;
                case 2:
                    for (byte j = 0; j < userCards.size(); j++) {
                        userCount += (((userCards.get(j) == null) ? 0 :
                                userCards.get(j).getBaseValue()));
                        androidCount += (((androidCards.get(j) == null) ? 0 :
                                androidCards.get(j).getBaseValue()));
                    }
                    break;
                case 3:
                    userCount = userCards.size();
                    androidCount = androidCards.size();
                    break;
                case 4:
                    userCount = userCards.size();
                    androidCount = androidCards.size();
                    break;
            }
            // The leading space separates the number from the text beside it in the layout.
            userCountView.setText(" " + userCount);
            androidCountView.setText(" " + androidCount);
            // Score per page: pages 1 and 2 turn a state store flag into 0 or 1, page 4 reads a
            // broom count, and page 3 adds three 0-or-1 flags to the napola value, for example
            // denier true, seven true, ten false and napola 3 give 5.
            switch (currentPage) {
                case 1:
                    colorUser = (stateStore.getBoolean("score_cards_user")) ? 1 : 0;
                    colorAndroid = (stateStore.getBoolean("score_cards_android")) ? 1 : 0;
                    userScore = colorUser;
                    androidScore = colorAndroid;
                    break;
                case 2:
                    denierUser = (stateStore.getBoolean("score_primiera_user")) ? 1 : 0;
                    denierAndroid = (stateStore.getBoolean("score_primiera_android")) ? 1 : 0;
                    userScore = denierUser;
                    androidScore = denierAndroid;
                    break;
                case 3:
                    userScore = ((stateStore.getBoolean("score_denier_user")) ? 1 : 0) +
                            ((stateStore.getBoolean("score_seven_beautiful_user")) ? 1 : 0) +
                            ((stateStore.getBoolean("score_ten_beautiful_user")) ? 1 : 0) +
                            ((stateStore.getInt("score_napola_user")));
                    androidScore = ((stateStore.getBoolean("score_denier_android")) ? 1 : 0) +
                            ((stateStore.getBoolean("score_seven_beautiful_android")) ? 1 : 0) +
                            ((stateStore.getBoolean("score_ten_beautiful_android")) ? 1 : 0) +
                            ((stateStore.getInt("score_napola_android")));
                    break;
                case 4:
                    scopaUser = stateStore.getInt("score_brooms_user");
                    scopaAndroid = stateStore.getInt("score_broms_android");
                    userScore = scopaUser;
                    androidScore = scopaAndroid;
                    break;
            }
            // The user score has a trailing space and the opponent score a leading space, so both
            // numbers sit apart from the face between them.
            userScoreView.setText(userScore + " ");
            androidScoreView.setText(" " + androidScore);

            // Equal scores give the plain face, including the 0 to 0 case for pages outside 1 to
            // 4; a higher user score gives the smile and a lower one the sad face.
            if (userScore == androidScore) {
                faceImage.setImageResource(R.drawable.plain_face_48);
            } else if (userScore > androidScore) {
                faceImage.setImageResource(R.drawable.smile_face_48);
            } else {
                faceImage.setImageResource(R.drawable.sad_face_48);
            }

            // After the columns are rebuilt, both lists are shown from their first card.
            userScrollView.scrollTo(0, 0);
            androidScrollView.scrollTo(0, 0);
        } catch (Exception e) {
            Log.e("Scopa","Exception ItemDetailScoreFragment refresh");
            e.printStackTrace();
        }
    }

    /**
     * Only stores the list; it appears the next time refresh runs.
     */
    public void setAndroidCards(List<GameStateManager.Card> androidCards) {
        this.androidCards = androidCards;
    }

    /**
     * User header: loads the photo from the current main activity's photo URI if there is one and
     * otherwise shows the launcher icon, sizes the photo as refresh sizes the opponent's, and
     * shows the player name from GoogleGameManager or the user_team_name string, each followed by
     * a space.
     */
    public void refreshUserHeader() {
        try {
            userHeaderView.setVisibility(View.GONE);
            if (CustomApplication.getCurrentMainActivity()!=null
                    && CustomApplication.getCurrentMainActivity().getPhotoUri()!=null){
                // The Play services ImageManager loads the image from the URI into userPhoto.
                ImageManager.create(getContext()).loadImage(
                        userPhoto,(CustomApplication.getCurrentMainActivity().getPhotoUri()));
            } else {
                userPhoto.setImageResource(R.drawable.ic_launcher);
            }
            userPhoto.setVisibility(View.VISIBLE);
            ViewTreeObserver vto = userPhoto.getViewTreeObserver();

            // A one-shot listener, like the one for the opponent photo, sets the photo to an
            // ImageUtils.imageSize square once its params exist.
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            ItemDetailsScoreFragment.this.
                                    getUserPhoto().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                    getUserPhoto().getLayoutParams()).width = ImageUtils.imageSize;
                            ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                    getUserPhoto().getLayoutParams()).height = ImageUtils.imageSize;
                            ItemDetailsScoreFragment.this.
                                    getUserPhoto().requestLayout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            if(GoogleGameManager.getInstance().getNameUserPlayer()!=null
                    &&!GoogleGameManager.getInstance().getNameUserPlayer().equals("")) {
                userNameView.setText(GoogleGameManager.getInstance()
                        .getNameUserPlayer()+" ");
            } else {
                userNameView.setText(getResources().getString(R.string.user_team_name)+" ");
            }
            userNameView.setVisibility(View.VISIBLE);
            userHeaderLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only stores the list; it appears the next time refresh runs.
     */
    public void setUserCards(List<GameStateManager.Card> userCards) {
        this.userCards = userCards;
    }

    /**
     * These private accessors are used by the layout listeners that onCreateView attaches to the
     * card views.
     */
    private ImageView[] getDenierImages() {
        return denierImages;
    }

    private ImageView[] getCupImages() {
        return cupImages;
    }

    private ImageView[] getSwordImages() {
        return swordImages;
    }

    private ImageView[] getClubImages() {
        return clubImages;
    }

    private ImageView getAndroidPhoto() {
        return androidPhoto;
    }
    private ImageView getUserPhoto() {
        return userPhoto;
    }

    /**
     * The fragment must be created with an arguments bundle: a null from getArguments would throw
     * here, outside any try block.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        this.currentPage = bundle.getInt("CURRENT_PAGE", 0);
        this.cardType = bundle.getString("TYPE_CARD");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching; container only supplies the parent's layout params.
        View layout = inflater.inflate(R.layout.fragment_item_details_score, container, false);
        try {
            this.userCardsLayout = (LinearLayout) layout.findViewById(R.id.elencoCarteUtenteLinearLayout);
            this.androidCardsLayout = (LinearLayout) layout.findViewById(R.id.elencoCarteAndroidLinearLayout);
            this.faceImage = (ImageView) layout.findViewById(R.id.dettaglioFaceHeaderImageView);
            this.userScoreView = (CustomTextView) layout.findViewById(R.id.dettaglioPuntiUtenteTextView);
            this.androidScoreView = (CustomTextView) layout.findViewById(R.id.dettaglioPuntiAndroidTextView);
            this.userNameView = (CustomTextView) layout.findViewById(R.id.nameUserTextViewDetailsScore);
            this.androidNameView = (CustomTextView) layout.findViewById(R.id.nameAndroidTextViewDetailsScore);
            this.userHeaderView = (CustomTextView) layout.findViewById(R.id.tuHeaderUtenteTextViewDetailsScore);
            this.androidHeaderView = (CustomTextView) layout.findViewById(R.id.luiHeaderAndroidTextViewDetailsScore);
            this.userHeaderLayout = (LinearLayout) layout.findViewById(R.id.headerUserLinearLayoutDetailsScore);
            this.androidHeaderLayout = (LinearLayout) layout.findViewById(R.id.headerAndroidLinearLayoutDetailsScore);
            this.userPhoto = (ImageView) layout.findViewById(R.id.photoUserProfileViewDetailsScore);
            this.androidPhoto = (ImageView) layout.findViewById(R.id.photoAndroidProfileViewDetailsScore);
            this.userCountView = (CustomTextView) layout.findViewById(R.id.dettaglioHeaderUtenteTextView);
            this.androidCountView = (CustomTextView) layout.findViewById(R.id.dettaglioHeaderAndroidTextView);
            this.userScrollView = (ScrollView) layout.findViewById(R.id.elencoCarteUtenteScrollView);
            this.androidScrollView = (ScrollView) layout.findViewById(R.id.elencoCarteAndroidScrollView);

            // Builds the forty card views. Each one shows its bitmap scaled to 0.8 and gets a
            // one-shot listener that, on its first layout after it is added to a column, sets its
            // LinearLayout size to the unscaled bitmap and removes itself.
            for (byte i = 0; i < 10; i++) {
                Bitmap bitmap;
                bitmap = CardImageLoader.loadCardImage((byte) 'd',
                        (byte) (i + 1), this.cardType);
                // Card views use the application context, so getActivity must be non-null here,
                // which it is while the fragment is attached.
                denierImages[i] = new ImageView(getActivity().getApplicationContext());
                denierImages[i].setImageBitmap(ImageUtils.scaleBitmap(bitmap, 0.8f, 0.8f));
                ViewTreeObserver vto = denierImages[i].getViewTreeObserver();

                if (vto.isAlive()) {
                    // The loop counter is copied into a final local so the anonymous listener can
                    // capture it.
                    final byte index = i;
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try{
                                // Removing the listener first keeps the requestLayout below from
                                // triggering it again.
                                ItemDetailsScoreFragment.this.
                                        getDenierImages()[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                        getDenierImages()[index].getLayoutParams()).width = bitmap.getWidth();
                                ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                        getDenierImages()[index].getLayoutParams()).height = bitmap.getHeight();
                                ItemDetailsScoreFragment.this.
                                        getDenierImages()[index].requestLayout();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                final Bitmap cupBitmap = CardImageLoader.loadCardImage((byte) 'c',(byte) (i + 1), this.cardType);
                cupImages[i] = new ImageView(getActivity().getApplicationContext());
                cupImages[i].setImageBitmap(ImageUtils.scaleBitmap(cupBitmap, 0.8f, 0.8f));
                vto = cupImages[i].getViewTreeObserver();

                if (vto.isAlive()) {
                    final byte index = i;
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                ItemDetailsScoreFragment.this.
                                        getCupImages()[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                        getCupImages()[index].getLayoutParams()).width = cupBitmap.getWidth();
                                ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                        getCupImages()[index].getLayoutParams()).height = cupBitmap.getHeight();
                                ItemDetailsScoreFragment.this.
                                        getCupImages()[index].requestLayout();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                final Bitmap swordBitmap = CardImageLoader.loadCardImage((byte) 's',
                        (byte) (i + 1), this.cardType);
                swordImages[i] = new ImageView(getActivity().getApplicationContext());
                swordImages[i].setImageBitmap(ImageUtils.scaleBitmap(swordBitmap, 0.8f, 0.8f));
                vto = swordImages[i].getViewTreeObserver();

                if (vto.isAlive()) {
                    final byte index = i;
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                ItemDetailsScoreFragment.this.
                                        getSwordImages()[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                        getSwordImages()[index].getLayoutParams()).width = swordBitmap.getWidth();
                                ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                        getSwordImages()[index].getLayoutParams()).height = swordBitmap.getHeight();
                                ItemDetailsScoreFragment.this.
                                        getSwordImages()[index].requestLayout();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                final Bitmap clubBitmap = CardImageLoader.loadCardImage((byte) 'b',
                        (byte) (i + 1), this.cardType);
                clubImages[i] = new ImageView(getActivity().getApplicationContext());
                clubImages[i].setImageBitmap(ImageUtils.scaleBitmap(clubBitmap, 0.8f, 0.8f));
                vto = clubImages[i].getViewTreeObserver();

                if (vto.isAlive()) {
                    final byte index = i;
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                ItemDetailsScoreFragment.this.
                                        getClubImages()[index].getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                        getClubImages()[index].getLayoutParams()).width = clubBitmap.getWidth();
                                ((LinearLayout.LayoutParams) ItemDetailsScoreFragment.this.
                                        getClubImages()[index].getLayoutParams()).height = clubBitmap.getHeight();
                                ItemDetailsScoreFragment.this.
                                        getClubImages()[index].requestLayout();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }

            // Runs now that every view and array entry exists; before this point refresh would
            // return early.
            this.refresh();
        } catch (Exception e) {
            // An error while binding or building views is printed, and the inflated layout is
            // still returned.
            e.printStackTrace();
        }
        return layout;
    }
}
