/*
 * One test starts the app through AppLauncher, draws the decor view into a bitmap, saves it as a
 * PNG, then checks the board after the deal. NATIVE graphics mode makes Robolectric draw for real,
 * so the saved image shows the actual screen. The qualifiers fix a 360 by 640 dp
 * extra-high-density screen, so ImageUtils always works from the same size.
 */
package it.dt.scopa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import it.dt.scopa.ui.fragment.BoardGameFragment;
import unnamed.GameStateManager;

/**
 * Starts the app as Android does (the manifest's application, then MainActivity), lets the deal
 * run and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void theAppStartsOnTheBoardAndDeals() throws IOException {
        MainActivity activity = AppLauncher.start().get();

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so the drawing covers it exactly.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist.
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The hand is dealt, the device has played if it led, and the player holds three cards.
        assertTrue(activity.boardFragment.isVisible());
        // The stored turn must be 1, the local seat.
        assertEquals(1, (int) GameStateManager.getInstance().getStateStore().getInt("giocatore_di_turno"));
        // Every card view in row 0 of opponentCards must accept taps.
        for (BoardGameFragment.CardView card : activity.boardFragment.opponentCards[0]) {
            assertTrue(card.isClickable());
        }
        // No card on the table lies under the deck.
        View deck = activity.boardFragment.deckImage;
        // getX and getY include any translation, so the rectangles compare the views where they
        // are drawn.
        Rect deckBounds = new Rect((int) deck.getX(), (int) deck.getY(), (int) deck.getX() + deck.getWidth(), (int) deck.getY() + deck.getHeight());
        for (GameStateManager.Card card : GameStateManager.getInstance().getCardPile().getCards()) {
            View view = activity.boardFragment.getCardView(card.getSuit(), card.getRank());
            // Rect.intersects is false for rectangles that only share an edge, so a card may touch
            // the deck but not overlap it.
            assertFalse(Rect.intersects(deckBounds, new Rect((int) view.getX(), (int) view.getY(), (int) view.getX() + view.getWidth(), (int) view.getY() + view.getHeight())));
        }
    }
}
