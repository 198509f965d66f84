/*
 * Turns the display size into the board's pixel sizes and places card slots from them. init reads
 * the metrics once and fills every static field, and slotX and slotY only read those fields. So
 * init has to run before either is called or any field is read, since all are 0 until then. Every
 * value is a whole pixel count from integer division, and a slot is always named by a group and an
 * index.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * The board's metrics, worked out from the screen by init: the three hands and the table in the
 * middle column, the scores on the left and the deck and the capture piles on the right.
 */
public class ImageUtils {
    public static int screenWidth, screenHeight;
    public static int topPadding, smallMargin, cardMargin;
    public static int cardWidth, cardHeight;
    public static int deckTop, tableOffsetY;
    public static int userScoreTop, userScoreWidth, androidScoreWidth, scoreWidthPadding, scoreAndroidPadding;
    public static int profileSize, imageSize, IMAGE_SCALED_DIMENSION;
    public static int emptyWidth, emptyHeight;

    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        smallMargin = Math.max(2, screenWidth / 72);
        cardMargin = smallMargin;
        topPadding = Math.max(2, screenWidth / 54);
        // A card is the smaller of a sixth of the width and a height-bound size. On a 720 by 1280
        // screen smallMargin is 10 and (1280 - 60) * 10 / 77 is 158, so cardWidth is 120 and
        // cardHeight 180.
        cardWidth = Math.min(screenWidth / 6, (screenHeight - 6 * smallMargin) * 10 / 77);
        cardHeight = cardWidth * 3 / 2;
        // The two score columns share what three cards and two margins leave: (720 - 360 - 20) / 2
        // = 170 on that screen.
        userScoreWidth = androidScoreWidth = (screenWidth - 3 * cardWidth - 2 * smallMargin) / 2;
        scoreWidthPadding = scoreAndroidPadding = cardWidth;
        userScoreTop = screenHeight - cardHeight - smallMargin;
        deckTop = (screenHeight - cardHeight) / 2;
        tableOffsetY = cardHeight / 2;
        // The three image sizes are one value, a third of a score column but at least 8 pixels: 56
        // for a 170-pixel column.
        profileSize = imageSize = IMAGE_SCALED_DIMENSION = Math.max(8, userScoreWidth / 3);
        emptyWidth = cardWidth * 4 / 5;
        emptyHeight = cardHeight * 4 / 5;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scaleX, float scaleY) {
        // Each side is rounded and kept at least 1 pixel, because createScaledBitmap rejects a
        // zero size; true asks for filtered scaling.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scaleX)),
                Math.max(1, Math.round(bitmap.getHeight() * scaleY)), true);
    }

    /**
     * The x of a card slot. Groups: 0 the deck beside the dealer (index 0 or 1), 1 the table
     * (0 to 11, four to a row), 2 the local hand, 3 the top player's card backs, 4 the top
     * player's hidden cards, 5 and 6 the capture piles of positions 0 and 1, 7 the spot where the
     * top player's card is played.
     */
    public static int slotX(int group, int index) {
        switch (group) {
            // With 720 pixels the row starts at (720 - 600 - 40) / 2 = 40, and index 5, in the
            // second column, sits at x 170.
            case 1:
                // Four to a row, centred in the width left of the deck's and the piles' column.
                return (screenWidth - 5 * cardWidth - 4 * smallMargin) / 2 + (index % 4) * (cardWidth + smallMargin);
            case 2:
            case 3:
            case 4:
            case 7:
                return userScoreWidth + index * (cardWidth + smallMargin);
            default:
                // Groups 0, 5 and 6, and any group number not listed, share the column at the
                // right edge.
                return screenWidth - cardWidth - smallMargin;
        }
    }

    /** The y of a card slot; the groups are those of slotX. */
    public static int slotY(int group, int index) {
        switch (group) {
            case 0:
                return index == 0 ? cardHeight + 2 * smallMargin : screenHeight - 2 * cardHeight - 3 * smallMargin;
            case 1:
                // Each row of four, index / 4, goes down one card height and a margin: index 5 is
                // at 180 + 40 + 190 = 410 on that screen.
                return cardHeight + 4 * smallMargin + (index / 4) * (cardHeight + smallMargin);
            case 2:
                return screenHeight - cardHeight - smallMargin;
            case 3:
                return 0;
            case 4:
                // A negative y keeps these cards above the top edge, off the screen.
                return -cardHeight - topPadding;
            case 5:
                return topPadding;
            case 6:
                return screenHeight - cardHeight - smallMargin;
            default:
                return cardHeight / 2 + smallMargin;
        }
    }
}
