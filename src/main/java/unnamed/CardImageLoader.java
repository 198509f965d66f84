/*
 * Builds an asset path from the deck type and a card name, decodes the PNG and scales it to
 * ImageUtils' current card size. Any failure yields null instead of an exception. cardBack is
 * cached, so reloadCards must run again after the deck type or card size changes.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import it.dt.scopa.ui.CustomApplication;
import it.dt.scopa.ui.SettingsActivity;

/**
 * The card faces and the card back of each deck type, read from the assets under
 * cards/<deck type>/ (a face is <suit><rank>.png, the back back.png) and sized for the board.
 */
public class CardImageLoader {
    public static Bitmap cardBack;

    /** A face at the board's card size. */
    public static Bitmap loadCardBitmap(byte suit, byte rank, String deckType) {
        // The suit byte becomes a character, so suit 'd' and rank 7 name the file d7.png.
        return load(deckType, String.valueOf((char) suit) + rank);
    }

    /** A face for the score details, at the same size. */
    public static Bitmap loadCardImage(byte suit, byte rank, String deckType) {
        return loadCardBitmap(suit, rank, deckType);
    }

    /** Reads the card back of the deck type the settings name. */
    public static void reloadCards() {
        cardBack = load(SettingsActivity.cardType, "back");
    }

    private static Bitmap load(String deckType, String name) {
        try (InputStream in = CustomApplication.getAppContext().getAssets().open("cards/" + deckType.toLowerCase() + "/" + name + ".png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // createScaledBitmap throws on a zero width or height, so an unset size falls back to
            // 1 by 1. A null from decodeStream also makes it throw, and the RuntimeException
            // branch turns that into null.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, ImageUtils.cardWidth), Math.max(1, ImageUtils.cardHeight), false);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
