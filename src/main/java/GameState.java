import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameState {

    /** The code keypad's digits start over. */
    public static void clearInputText() {
        // The pending multi-tap character is not cleared here.
        inputText = "";
    }

    public static void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public static void drawArrow(Graphics g, int group, int id) {
        MapHelper.drawTile(g, group, id, false, false, 0, 0);
    }



    /** A button element, drawn pressed when selected and with its disabled frame when disabled. */
    public static void drawButton(int group, int id, boolean selected, boolean disabled) {
        GameLoop.drawCellSprite(graphics, group, id, selected, disabled, false, 0, 0);
    }

    /**
     * The two-button dialog of group 7 (title 169, text 170, buttons 171/172 and their captions),
     * and those of its extras (175..188: an amount, the coin and energy rows) that it shows.
     */
    public static void drawDialog(int selected, boolean shown, int dx, int dy) {
        // 168..174 are drawn in order, the frame first and the buttons over it.
        drawRangeAt(graphics, 7, 168, 174, selected, shown, dx, dy);
        for (int id = 175; id <= 188; id++) {
            // An extra is drawn only when an entry shows it, so a dialog without an amount draws
            // no empty row.
            if (TileGameEngine.findEntryIndex(7, id) >= 0) {
                drawRangeAt(graphics, 7, id, id, selected, shown, dx, dy);
            }
        }
    }

    /**
     * Covers a rectangle with the colour of setFillColor blended by its alpha (ItemStore dims the
     * screen with it), one row of pixels at a time.
     */
    public static void fillAlphaRect(Graphics g, int x, int y, int width, int height) {
        // One row of width pixels is built and drawn height times, so memory grows with the width
        // only. The true argument makes drawRGB blend by the alpha of fillColor.
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = fillColor;
        }
        for (int line = 0; line < height; line++) {
            g.drawRGB(row, 0, width, x, y + line, width, 1, true);
        }
    }

    /** Draws one layout element by its type: button, sprite or text. */
    public static void drawItem(int group, int id) {
        GameEngine.ensureLoaded(group);
        // Type 0 (hideItem) and other types draw nothing.
        switch (GameEngine.layers[group][id][0]) {
            case 1:
                GameLoop.drawCellSprite(graphics, group, id, false, false, false, 0, 0);
                break;
            case 2:
                MapHelper.drawTile(graphics, group, id, false, false, 0, 0);
                break;
            case 3:
                drawText(graphics, null, group, id, false, 0, 0);
                break;
        }
    }

    /** A help page: its title and body (group 14) under the soft-key bar. */
    public static void drawOptions() {
        // -1 matches no id, so nothing of group 14 is drawn as selected.
        drawRange(graphics, 14, 0, GameEngine.layers[14].length - 1, -1, true);
        drawRange(graphics, 7, 147, 149, selectedItem, true);
    }

    public static void drawRangeAt(Graphics g, int group, int first, int last, int selected, boolean shown, int dx, int dy) {
        GameEngine.ensureLoaded(group);
        // A last beyond the group's end stops at the end. An element of any type other than 1..3,
        // such as one hidden by hideItem, draws nothing.
        for (int id = first; id <= last && id < GameEngine.layers[group].length; id++) {
            switch (GameEngine.layers[group][id][0]) {
                case 1:
                    GameLoop.drawCellSprite(g, group, id, id == selected, false, false, dx, dy);
                    break;
                case 2:
                    MapHelper.drawTile(g, group, id, false, false, dx, dy);
                    break;
                case 3:
                    // A text shown as an entry draws the entry's label, if it has one.
                    int entry = TileGameEngine.findEntryIndex(group, id);
                    // The entry's label replaces the element's own string; without an entry or a
                    // label, drawText falls back to string field 11.
                    drawText(g, entry >= 0 ? entryLabels[entry] : null, group, id, id == selected, dx, dy);
                    break;
            }
        }
    }


    /** A text element with text (null: its own string [11]), plain and at its layout place. */
    public static void drawText(Graphics g, String text, int group, int id) {
        drawText(g, text, group, id, false, 0, 0);
    }

    /**
     * Moves the first of count dealt items to the back of its candidate list, so the next unit is
     * dealt another one first (BitReader.fillTargets deals from the front).
     */
    public static void moveFirstToBack(int[] list, int count) {
        // With count 0 or 1 nothing moves. [a, b, c, d] with count 3 becomes [b, c, a, d]; places
        // from count on stay.
        if (count > 1) {
            int first = list[0];
            System.arraycopy(list, 1, list, 0, count - 1);
            list[count - 1] = first;
        }
    }

    /** Fills a rectangle in the current colour. */
    public static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    /**
     * The store screens' cursor (MenuUi.drawHud): the bounds of layout element (group, id) go into
     * rect (x, y, width, height; buttons and sprites take the size of their frame) and a frame is
     * drawn around them, or the box is filled when filled is set.
     */
    public static void drawCursorBox(int[] rect, int group, int id, boolean filled) {
        // Field 0 is the type (1 button, 2 sprite, 3 text). Fields 2 and 3 are the place. Fields 5
        // and 6 are the size; for buttons and sprites field 5 is the sprite id and field 7 the
        // frame.
        short[] element = GameEngine.layers[group][id];
        rect[0] = element[2];
        rect[1] = element[3];
        rect[2] = element[5];
        rect[3] = element[6];
        if ((element[0] == 1 || element[0] == 2) && sprites[element[5]] != null) {
            rect[2] = sprites[element[5]].getWidth(element[7]);
            rect[3] = sprites[element[5]].getHeight(element[7]);
        }
        graphics.setColor(0xffff00);
        if (filled) {
            // The box reaches 2 pixels beyond each side. An element at (10, 20), 30 × 12, fills 34
            // × 16 from (8, 18).
            graphics.fillRect(rect[0] - 2, rect[1] - 2, rect[2] + 4, rect[3] + 4);
        } else {
            // drawRect covers width + 1 pixels, so width + 3 outlines the same 34 × 16 area that
            // the filled box covers.
            graphics.drawRect(rect[0] - 2, rect[1] - 2, rect[2] + 3, rect[3] + 3);
        }
    }

    /** text with its first token replaced by number, so a template with two tokens takes two calls. */
    public static String formatNumber(String text, String token, int number) {
        // Only the first token changes. A text without the token comes back unchanged.
        int at = text.indexOf(token);
        if (at < 0) {
            return text;
        }
        return new StringBuffer(text.substring(0, at)).append(number).append(text.substring(at + token.length())).toString();
    }

    /** The item-name template of a prompt with its XXX replaced by the name. */
    public static String formatText(String template, String name) {
        return replaceText(template, "XXX", name);
    }

    public static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    public static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    public static int getClipX(Graphics g) {
        return g.getClipX();
    }

    public static int getClipY(Graphics g) {
        return g.getClipY();
    }

    public static String getFieldText(int type) {
        return Billing.getFieldText(type);
    }

    public static String getFieldValue(int type) {
        return Billing.getFieldValue(type);
    }

    public static String[] getLabels() {
        return Billing.getLabels();
    }

    /** The invitation's title (mission 26) with its name in place of XXX. */
    public static String getMissionName(int nameId, int titleId) {
        return replaceText(getString(titleId), "XXX", getString(nameId));
    }

    /** Billing: the price of pack type 2 or 3, or null when the service has none. */
    public static String getPriceValue(int type) {
        return Billing.getPriceValue(type);
    }

    /** The text of a string id; an id with no text shows as "[id]". */
    public static String getString(int id) {
        if (strings == null) {
            // The table is set to empty before the resource is read, so a missing "/1" is tried
            // only once; every id then shows as "[id]".
            strings = new String[0];
            String text = readText("/1");
            for (int start = 0; text != null && start < text.length(); ) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                int equals = text.indexOf('=', start);
                // The '=' must come after at least one key character and before this line's end; a
                // line without '=' is skipped, and so is one whose only '=' belongs to a later
                // line.
                if (equals > start && equals < end) {
                    // A key that is not a whole number throws NumberFormatException out of
                    // getString.
                    int key = Integer.parseInt(text.substring(start, equals).trim());
                    // The table grows to exactly key + 1 places, so ids that the file skips stay
                    // null and show as "[id]". A later line with the same key replaces the earlier
                    // text.
                    if (key >= strings.length) {
                        String[] grown = new String[key + 1];
                        System.arraycopy(strings, 0, grown, 0, strings.length);
                        strings = grown;
                    }
                    // trim also drops a '\r' before the line break. The two characters backslash
                    // and n inside a text become a real line break.
                    strings[key] = replaceText(text.substring(equals + 1, end).trim(), "\\n", "\n");
                }
                // This moves past the '\n'; after the last line it moves past the end, which ends
                // the loop.
                start = end + 1;
            }
        }
        if (id >= 0 && id < strings.length && strings[id] != null) {
            return strings[id];
        }
        return new StringBuffer().append('[').append(id).append(']').toString();
    }

    public static String getSubtitle(int type) {
        return Billing.getSubtitle(type);
    }

    /** A board offer's name: the shared name nameId, then the kind's title textId. */
    public static String getText(int textId, int nameId) {
        // The name comes first, then one space, then the title.
        return new StringBuffer(getString(nameId)).append(' ').append(getString(textId)).toString();
    }

    /** Puts unit at position index of the draw list, which grows by 15 when full. */
    public static void insertDrawItem(int index, PlayerUnit unit) {
        if (drawList == null) {
            drawList = new PlayerUnit[15];
            drawCount = 0;
        }
        // Growth starts when one free place is left, not when the array is full. With 15 places,
        // the 14th unit makes the list grow to 30 before the insert.
        if (drawCount >= drawList.length - 1) {
            PlayerUnit[] grown = new PlayerUnit[drawList.length + 15];
            System.arraycopy(drawList, 0, grown, 0, drawCount);
            drawList = grown;
        }
        // index must be 0..drawCount. The units from index on move up one place, top first, so
        // that none is overwritten; index == drawCount appends.
        for (int i = drawCount; i > index; i--) {
            drawList[i] = drawList[i - 1];
        }
        drawList[index] = unit;
        drawCount++;
    }

    /** Loads layout group n from pack "/4" afresh. */
    public static void loadScreen(int group) {
        GameEngine.loadChunk("/4", group);
    }


    /** Loads layout group for the mission list (the pages' page 4, ItemStore.setPage) or its popup. */
    public static void prepareScreen(int group, int sub) {
        GameEngine.ensureLoaded(group);
    }

    /** Whether the rectangles (left, top)-(right, bottom) of the two corner pairs share an area. */
    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Right and bottom are exclusive, so rectangles that only touch do not overlap. (0,
        // 0)-(10, 10) and (10, 0)-(20, 10) give false.
        return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
    }

    /**
     * Ends a scene's drawing. The canvas shows what paint drew once paint returns, so there is no
     * off-screen picture to copy to the screen.
     */
    public static void refreshScreen() {
    }

    /** The text with its token replaced by the number. */
    public static String replaceNumber(String text, String token, short number) {
        return replaceText(text, token, String.valueOf(number));
    }

    /** Every occurrence of token in text replaced by value. */
    public static String replaceText(String text, String token, String value) {
        StringBuffer out = new StringBuffer();
        int start = 0;
        // token must not be empty: an empty token matches at start every time, and start would
        // never move on. The search goes on after each match, so a value that holds the token is
        // not scanned again; replacing "." by ".." in "a.b" gives "a..b" and stops.
        for (int at; (at = text.indexOf(token, start)) >= 0; start = at + token.length()) {
            out.append(text.substring(start, at)).append(value);
        }
        return out.append(text.substring(start)).toString();
    }

    public static void selectLabel(String label) {
        Billing.selectLabel(label);
    }

    public static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    /** The colour of the next fills; MIDP draws opaque, so the alpha of argb is dropped. */
    public static void setColor(int argb) {
        graphics.setColor(argb);
    }

    /** Entry index shows text (a label of its own, as TileGameEngine.setEntryLabel gives by element). */
    public static void setEntryText(int entry, String text) {
        entryLabels[entry] = text;
    }

    /** The colour of the next fillAlphaRect, alpha included (0xAARRGGBB). */
    public static void setFillColor(int argb) {
        fillColor = argb;
    }

    /** The level's entry of the level-up panel reads "level N" (template 87, N = index + 1). */
    public static void setLevelLabel(int entry, int levelIndex) {
        if (entry >= 0) {
            // The level index is 0-based, so index 0 shows "level 1". A negative entry leaves
            // every label unchanged.
            entryLabels[entry] = replaceNumber(getString(87), "YYY", (short) (levelIndex + 1));
        }
    }

    /**
     * Releases the sprites of group n (MenuUi.loadItemsForGroup) when a screen no longer needs
     * them; MenuUi.loadLayoutGroup loads them again.
     */
    public static void setScreen(int group) {
        MenuUi.loadItemsForGroup(group);
        SpriteView.unloadSprites("/6", ids);
    }

    /**
     * Shows the two-button dialog of group 7 (frame 168, title 169, text 170, buttons 171/172 and
     * their captions 173/174) with a title and a text. Its buttons become the current menu, the
     * second one preselected in the battle and the flirt contest as MenuUi.showConfirmDialog does;
     * MenuUi.processButtonPress answers it.
     */
    public static void setTitles(String title, String text) {
        // In modes 1 and 4 the cursor starts on the second button, 172; elsewhere it starts on
        // 171.
        selectedIndex = gameMode == 1 || gameMode == 4 ? 1 : 0;
        menuItems = new int[] {171, 172};
        selectedItem = menuItems[selectedIndex];
        // The rows are copied back first, so a button hidden or moved by an earlier screen shows
        // as laid out.
        MapHelper.copyRows(7, 168, 174);
        TileGameEngine.addRange(7, 168, 174);
        // The labels go on after addRange, which adds the entries that carry them.
        TileGameEngine.setEntryLabel(7, 169, title);
        TileGameEngine.setEntryLabel(7, 170, text);
    }

    public static int clipCount;
    public static int[] clipRect;
    /**
     * Clip rectangles (x, y, width, height) of the visible type-8 entries, filled each frame by
     * TileGameEngine.updateFrame in table order after slot 0, the region they nest in.
     */
    public static int[][] clipRects = new int[8][4];
    public static int[][] clipRegions;
    public static String defaultLabel;
    public static int[] dialogRect;
    public static int drawCount;
    public static PlayerUnit[] drawList;
    public static String[] entryLabels;
    public static int fadeLevel;
    public static boolean forceRepaint;
    public static Graphics graphics;
    public static boolean hasTitle;
    public static boolean hideLabel;
    /** The text being typed (the player's name, or an unlock code). */
    public static String inputText = "";
    /** The multi-tap character pending at the end of inputText; '_' is none. */
    public static char labelChar = '_';
    /** The multi-tap characters: a-z at 0..25 (keys 2-9), 26 none, 27 space (key 0), 28 '.' (key 1). */
    public static char[] labelChars = "abcdefghijklmnopqrstuvwxyz_ .".toCharArray();
    public static int labelOffset;
    public static int lastScreen;
    public static String[] layoutTexts;
    public static int nextScreen;
    public static int[] panelRect;
    /** No screen change is pending while negative (GameLoop.processScreenChange). */
    public static int pendingScreen = -1;
    public static int[] rect = new int[4];
    public static SpriteView renderer;
    public static int renderParam;
    public static String[] rowLabels;
    public static String[] savedLayoutTexts;
    public static int savedScreen;
    public static int screen;
    public static int screenHeight;
    public static int screenId;
    public static int screenState;
    public static int screenWidth;
    public static int[] scrollRect;
    public static boolean skipDraw;
    public static StringBuffer textBuffer = new StringBuffer();
    public static Object textCache;
    public static TextLayout textLayout = new TextLayout();
    /** The bounds of the type-8 entry that TileGameEngine.renderTiles clips to. */
    public static int[] tileRect = new int[4];
    public static int titleState;
    public static int[] tmpRect = new int[4];
    public static String versionText;
    public static int[] viewRect = new int[4];

    /**
     * Adds an entry for layout element (group, id) at the end of the entry table, shown and
     * enabled, and returns its index. An entry already there keeps its index.
     */
    public static int addEntry(int group, int id) {
        // A found entry is returned as it is; its flags, shift and label are left unchanged.
        int index = TileGameEngine.findEntryIndex(group, id);
        if (index >= 0) {
            return index;
        }
        return appendEntry(group, id);
    }

    /** Adds an entry for (group, id) even where one shows it already (a page's repeated cells); returns its index. */
    public static int appendEntry(int group, int id) {
        int index;
        GameEngine.ensureLoaded(group);
        // The five entry arrays grow together and must keep the same capacity. The size starts at
        // 32 and doubles: 32, 64, 128.
        if (entries == null || entryCount == entries.length) {
            int size = entries == null ? 32 : entries.length * 2;
            int[][] grownEntries = new int[size][4];
            byte[] grownFlags = new byte[size];
            // Each entry has 2 position values and 6 motion values, so those arrays are 2 and 6
            // times the entry count.
            int[] grownPositions = new int[size * 2];
            int[] grownMotions = new int[size * 6];
            String[] grownLabels = new String[size];
            if (entries != null) {
                System.arraycopy(entries, 0, grownEntries, 0, entryCount);
                System.arraycopy(entryFlags, 0, grownFlags, 0, entryCount);
                System.arraycopy(entryPositions, 0, grownPositions, 0, entryCount * 2);
                System.arraycopy(entryMotions, 0, grownMotions, 0, entryCount * 6);
                System.arraycopy(entryLabels, 0, grownLabels, 0, entryCount);
            }
            entries = grownEntries;
            entryFlags = grownFlags;
            entryPositions = grownPositions;
            entryMotions = grownMotions;
            entryLabels = grownLabels;
        }
        // entryCount goes up before the fields are written, so index is the new entry's own place.
        index = entryCount++;
        entries[index] = new int[] {group, id, 1, 0};
        // Flags 3 set bits 1 and 2. Bit 1 is the shown bit that setEntryShown switches.
        entryFlags[index] = 3;
        // These are cleared whatever the place held, so the new entry starts at its layout place
        // with no motion and no label.
        entryPositions[index << 1] = 0;
        entryPositions[(index << 1) + 1] = 0;
        for (int i = 0; i < 6; i++) {
            entryMotions[index * 6 + i] = 0;
        }
        entryLabels[index] = null;
        return index;
    }

    public static void applyEntry(int entry) {
        Billing.applyEntry(entry);
    }


    public static int[] getEntries() {
        return Billing.getEntries();
    }

    /**
     * How much a flirt partner likes an item of her preference row: 0 loves it (row value 15, the
     * paid option), 1 likes it (10), 2 does not (5 and below).
     */
    public static int getItemLevel(int item) {
        // The division cuts toward zero. 15 gives 0, 12 gives 0, 10 gives 1, 5 gives 2, and 0
        // gives 3, which becomes 2. 20 gives -1, which becomes 0.
        int level = (15 - item) / 5;
        if (level < 0) {
            level = 0;
        } else if (level > 2) {
            level = 2;
        }
        return level;
    }

    /** Hides a layout element until its group reloads or it gets a text (MenuUi.setText). */
    public static void hideItem(int group, int id) {
        GameEngine.ensureLoaded(group);
        // Type 0 matches no case of the draw switches. MapHelper.copyRows brings the original type
        // back.
        GameEngine.layers[group][id][0] = 0;
    }


    /**
     * Whether a frame drawn at map point (x, y), its top-left corner offset by (offsetX, offsetY),
     * starts inside the view whose top-left is the map point (cameraX, cameraY).
     */
    public static boolean isVisibleInView(int offsetX, int offsetY, int x, int y, int cameraX, int cameraY) {
        int left = x + offsetX - cameraX;
        int top = y + offsetY - cameraY;
        // Only the top-left corner is tested. A frame that starts left of or above the view is not
        // counted even when the rest of it shows.
        return left >= 0 && left < screenWidth && top >= 0 && top < screenHeight;
    }

    /** Entry index is drawn shifted by (dx, dy) from its layout place (a cell of the records grid). */
    public static void moveEntry(int entry, int dx, int dy) {
        entryPositions[entry << 1] = dx;
        entryPositions[(entry << 1) + 1] = dy;
    }

    /** The sounds' record store: no sound data ships, so nothing keeps it. */
    public static void selectStore(String name) {
    }

    /**
     * Makes device key keyCode give the logical code code: the IAP keypad turns the 5 key
     * (Canvas.KEY_NUM5, 53) into the digit code 11, and its dialogs and the way out turn it back
     * into fire (5). The flag is false in every call.
     */
    public static void setButtons(boolean flag, int keyCode, int code) {
        // Only one key is remapped at a time. A new call replaces the key and code of the last
        // one.
        remapKey = keyCode;
        remapCode = code;
    }


    /**
     * Adds a cell to the mission list's cells (MissionManager.drawSlots): layout element
     * (group, id) drawn at an offset (x, y). A sprite shows whole (100 percent) until the list gives
     * it a share; buttons blink while picked.
     */
    public static void setCell(int group, int id, int x, int y) {
        GameEngine.ensureLoaded(group);
        // cellCount must be below the size of slotCells and the cell arrays; they do not grow
        // here.
        int cell = cellCount;
        slotCells[cell][0] = group;
        slotCells[cell][1] = id;
        // Only buttons (type 1) get 1 here, the mark that makes them blink while picked.
        slotCells[cell][2] = GameEngine.layers[group][id][0] == 1 ? 1 : 0;
        cellPos[cell << 1] = x;
        cellPos[(cell << 1) + 1] = y;
        cellPosTarget[cell << 1] = x;
        cellPosTarget[(cell << 1) + 1] = y;
        // The first four of the six motion values start at the cell's place; the last two keep
        // what they held.
        cellMotion[cell * 6] = x;
        cellMotion[cell * 6 + 1] = y;
        cellMotion[cell * 6 + 2] = x;
        cellMotion[cell * 6 + 3] = y;
        rowPercent[cell] = 100;
        cellCount++;
    }

    /** A list row's cell moves to height y (MissionManager.scrollView). */
    public static void setCellPos(int cell, int y) {
        // The place and the target are both set, so the cell has no distance left to move and
        // stands at y at once.
        cellPos[(cell << 1) + 1] = y;
        cellPosTarget[(cell << 1) + 1] = y;
    }

    /** Entry index draws its sprite or button frame moved on by offset frames. */
    public static void setEntryFrame(int entry, int offset) {
        entries[entry][3] = offset;
    }

    /** Entry index shows (bit 1 set) or hides. */
    public static void setEntryShown(int entry, boolean shown) {
        TileGameEngine.setFlagBit(entry, (byte) 1, shown);
    }

    /** Entry id of group shows (bit 1 set) or hides; TileGameEngine.setRangeFlags runs it over a range. */
    public static void setItemFlag(int group, int id, boolean shown) {
        TileGameEngine.setFlagBit(TileGameEngine.findEntryIndex(group, id), (byte) 1, shown);
    }

    /** Element id of group is no longer drawn as a button (state 1; drawCellSprite draws 0 and 3). */
    public static void setItemState(int group, int id) {
        MapHelper.setCell(group, id, 15, 1);
    }

    /** Entry id of group is drawn shifted by (dx, dy) from its layout place (a scrolled list row). */
    public static void setItemValues(int group, int id, int dx, int dy) {
        int index = TileGameEngine.findEntryIndex(group, id);
        if (index >= 0) {
            // When no entry shows (group, id), nothing changes.
            entryPositions[index << 1] = dx;
            entryPositions[(index << 1) + 1] = dy;
        }
    }


    /**
     * The notice box of group (its frame 168 up to text element last) shows from its original
     * cells; its title and text are then filled in by the caller.
     */
    public static void setMenuPair(int group, int last) {
        MapHelper.copyRows(group, 168, last);
        TileGameEngine.addRange(group, 168, last);
    }


    /**
     * Asks a HUD panel (1 = missions) to open and refresh, or with open false to close;
     * RandomSource.updateTimers carries it out on the map.
     */
    public static void setPanel(int panel, boolean open) {
        if (open) {
            // Opening and closing set separate flags. Neither is cleared here, so
            // RandomSource.updateTimers has to clear the flag it acts on.
            stateFlags[panel] = true;
        } else {
            menuFlags[panel] = true;
        }
    }

    /** Draws a sprite element. */
    public static void setPanelState(int group, int id) {
        MapHelper.drawTile(graphics, group, id, false, false, 0, 0);
    }

    /**
     * Draws the cursor frame around the shown entry whose id is item (the current menu item),
     * shifted by (dx, dy); nothing when no entry has that id or shown is false.
     */
    public static void setSelection(int item, boolean shown, int dx, int dy) {
        if (!shown) {
            return;
        }
        // The search runs from the end, so the entry added last wins when several show the same id
        // in any group. Entries with flag bit 4 get no frame.
        for (int index = entryCount - 1; index >= 0; index--) {
            // Only id is matched here; the group comes from the entry found.
            if (entries[index][1] == item && (entryFlags[index] & 1) != 0 && (entryFlags[index] & 4) == 0) {
                short[] element = GameEngine.layers[entries[index][0]][item];
                int width = element[5];
                int height = element[6];
                // Buttons and sprites take the size of their frame; texts and rects carry theirs.
                if ((element[0] == 1 || element[0] == 2) && sprites[element[5]] != null) {
                    width = sprites[element[5]].getWidth(element[7]);
                    height = sprites[element[5]].getHeight(element[7]);
                }
                int x = element[2] + entryPositions[index << 1] + dx;
                int y = element[3] + entryPositions[(index << 1) + 1] + dy;
                graphics.setColor(0xffff00);
                // It uses the same 2-pixel margin as drawCursorBox: drawRect covers width + 4
                // pixels from x - 2.
                graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
                return;
            }
        }
    }

    /**
     * Layout element (group, id) takes its original values back: the end of the board's tutorial
     * gives the tab button (19, 7) the frames that ItemStore.enterMode replaced in fastMode.
     */
    public static void setSlot(int group, int id) {
        MapHelper.copyRows(group, id, id);
    }


    /** Opens the dialog with its params now, or queues it for GameMenu.processQueue. */
    public static void showMenu(int dialog, int[] params, boolean now) {
        if (now) {
            GameMenu.openMenu(dialog, params);
            return;
        }
        // The queue is set up by GameMenu.clearQueue the first time a dialog waits.
        if (queuedDialogs == null) {
            GameMenu.clearQueue();
        }
        // When the queue is full, the dialog is dropped and nothing reports it.
        if (queueSize < queuedDialogs.length) {
            queuedDialogs[queueSize] = dialog;
            queuedParams[queueSize] = params;
            queueSize++;
        }
    }

    /**
     * The two-button dialog of group 7 with string title as its title and text as its text
     * (dialogs 6 and 12 of GameMenu.openMenu). A text key and a text index both name a string of the
     * one string table here, so isTextKey does not change the lookup.
     */
    public static void showPopup(int title, int text, boolean isTextKey) {
        setTitles(getString(title), getString(text));
    }

    /**
     * Draws a mission slot's text of the HUD (group 7, 195..198) shifted across by its field 18,
     * where RandomSource.updateFrame keeps it beside its sliding icon.
     */
    public static void drawSlotText(int id) {
        // Field 18 is the slot text's shift across, and the row stays where it is.
        drawText(graphics, null, 7, id, false, GameEngine.layers[7][id][18], 0);
    }
    public static int actionSlot;
    public static Object activeDialog;
    public static int activeItem;
    public static int barPosA;
    public static int barPosB;
    public static int barPosC;
    public static int barPosD;
    public static int baseRow;
    public static boolean bonusVisible;
    public static int bucketSlot;
    public static boolean campaignSelected;
    public static int cellCount;
    /** The saved game's arrays that only the save names; their sizes are those of the record. */
    public static short[][] cellGrid = new short[4][73];
    public static int[] cellMotion;
    public static int[] cellPos;
    public static int cellSpan;
    public static Object cellUnit;
    public static int colCount;
    public static int colEnd;
    public static int colHeader;
    public static int colNote;
    public static int colStart;
    public static int colStep;
    public static int column;
    public static int colValue;
    public static int creditsScroll;
    public static int currentItem;
    public static int currentPage;
    public static int currentRow;
    public static int currentSlot;
    public static int currentTab;
    public static int cursorA;
    public static int cursorB;
    public static int cursorC;
    public static int cursorCell;
    public static boolean cursorDirty;
    public static int cursorId;
    public static int cursorX;
    public static short cursorY;
    public static boolean detailView;
    public static boolean dialogActive;
    public static boolean dialogClosed;
    public static int dialogCode;
    public static int dialogId;
    public static boolean dialogOpen;
    public static int[] dialogParams;
    public static boolean dialogPending;
    public static boolean dialogShown;
    /** The open dialog of the IAP screens (12 message, 13 help, 14 leave, 15 exchange confirm), -1 none. */
    public static int dialogType = -1;
    public static SpriteView enemyBar;
    public static int[][] entries;
    public static int entryCount;
    public static byte[] entryFlags;
    public static int[] entryIds;
    public static int[] entryMotions;
    public static int[] entryPositions;
    public static int[][] entryTable;
    public static int firstEntry;
    public static boolean[][] flagGrid = new boolean[16][12];
    public static Object focusUnit;
    public static boolean helpShown;
    public static boolean hideBoard;
    public static int highlightId;
    public static boolean hintVisible;
    public static int hudEnabled;
    public static boolean hudHidden;
    public static int iconOffset;
    public static boolean inDialog;
    public static boolean introShown;
    public static int itemIndex;
    public static boolean itemsLocked;
    public static int itemSlot;
    public static int lastCursor;
    public static int[][][] layerSlots;
    public static int[] layout;
    public static int layoutCount;
    public static int[] layoutFrames;
    public static int layoutId;
    public static int listCount;
    public static int[] listCounts;
    public static boolean listLocked;
    public static boolean listMode;
    public static int[][] lists;
    public static boolean lockedMenu;
    public static int mainMenuCount;
    public static int[] mainMenuOptions;
    public static int maxScroll;
    /** The IAP screen's own menu takes the keys (false while one of its dialogs is open). */
    public static boolean menuActive = true;
    public static Object menuCache;
    public static int[] menuCodes;
    public static boolean menuConfirmed;
    public static int menuFlag;
    public static boolean[] menuFlags = new boolean[5];
    public static int[] menuIds;
    public static int[] menuItems;
    public static int menuLayout;
    public static int menuLevel;
    public static int menuLock;
    public static boolean menuLocked;
    public static int menuMode;
    public static boolean menuOpen;
    public static int menuPage;
    public static int menuPhase;
    public static boolean menuSaved;
    public static int menuScroll;
    public static boolean menuShown;
    public static int menuState;
    public static int menuType;
    public static short[] missionRow;
    public static int missionRowCount;
    public static short[][] missionRowTable;
    public static int optionIndex;
    public static boolean overlayShown;
    public static int[] pageCounts;
    public static int[][] pageItems;
    public static int pageKind;
    public static int pageStart;
    public static SpriteView panelOne;
    public static SpriteView panelTwo;
    public static boolean panelVisible;
    public static Object pendingList;
    public static int pendingSlot;
    public static int pendingTab;
    public static SpriteView playerBar;
    public static int popupDelay;
    public static int popupState;
    public static int pressedEntry = -1;
    public static int prevSel;


    public static int[] queuedDialogs;
    public static boolean redrawMenu;
    public static boolean resultVisible;
    public static int rowBase;
    public static int rowCount;
    public static int[] rowCounts;
    public static int rowEnd;
    public static int[][] rowGrid;
    public static int rowIdx;
    public static int rowIndex;
    public static int[][] rowItems = new int[1][0];
    /** The items of the current HUD row (RandomSource.updateFrame): none until a row is set. */
    public static int[] rowLengths = new int[1];
    public static int[] rowPercent;
    public static int rowStart;
    public static int rowStep;
    public static int rowStride;
    public static int[][] rowTable;
    public static int savedLayoutCount;
    public static int[] savedLayoutFrames;
    public static int savedLayoutId;
    public static Object savedList;
    public static boolean savedShowMap;
    public static int scrollA;
    public static int scrollB;
    public static boolean scrollBack;
    public static int scrollBase;
    public static int scrollC;
    public static boolean scrolling;
    public static int scrollLock;
    public static int scrollMaxA;
    public static int scrollMaxB;
    public static int scrollOffset;
    public static int scrollPosA;
    public static int scrollPosB;
    public static int scrollRange;
    public static int scrollStep;
    public static int scrollY;
    public static int[] selectableIds;
    public static int selectedCode;
    public static int selectedCommand;
    public static int selectedId;
    public static int selectedIndex;
    public static int selectedItem;
    public static int selectedKey;
    public static int selectedLevel;
    /**
     * The first flirt's lesson (BattleController2): 0 not given yet, 1 under way, -1 over. Until
     * it is over the map's door battles and the spots' purchase wait (GameStateIO.handleInput).
     */
    public static int flirtLesson;
    public static int selectedOption;
    public static int selectedRow;
    public static int selectedSlot;
    public static int selectedUnit;
    public static int selectionIndex;
    public static int selGroup;
    public static int selKind;
    public static int selLevel;
    public static int shopTab;
    public static boolean showAbout;
    public static boolean showHud;
    public static boolean showingNotice;
    public static boolean showingPopup;
    public static boolean showMap;
    public static boolean skipDefaultMenu;
    public static int[] slotBuffer;
    public static int slotCount;
    public static int[][] slotData = new int[18][10];
    public static boolean[][] slotDone;
    public static TileMap[] slotHandles;
    public static short[] slotIds;
    public static int[] slotIndex;
    public static int[] slotInts;
    public static int[][] slotKinds;
    public static int[][] slotPhase;
    public static int[] slotRows;
    public static short[] slots;
    public static int[][] slotState;
    public static int slotStride;
    public static int[][] slotStyle;
    public static int[][] slotTarget;
    public static int[][] slotTimer;
    public static int slotTotal;
    public static int[][] slotType;
    /** The array of the search queue's sheets (GameStateIO adds one with setSpriteAt). */
    public static TileMap[] spriteList;
    public static TileMap[] spriteSlots;
    public static SpriteView spriteView;
    public static boolean subMenuOpen;
    public static int tab;
    public static int[][] tabCounts;
    public static int tabIndex;
    public static int tabItemCount;
    public static int tabPage;
    public static int targetCol;
    public static int targetRow;
    public static boolean timerVisible;
    public static boolean tutorialShown;
    public static PlayerUnit[] unitList;
    public static int[][] unitSlots;
    public static int[][] valueGrid;
    public static int[] viewBounds;
    public static int viewCol;
    public static boolean viewDirty;
    public static int viewId;
    public static int[] viewIds;
    public static int viewOffset;
    public static int viewRow;
    public static int viewState;
    public static int viewY;
    public static boolean[] visibleFlags;
    public static int visibleRows;
    public static boolean warningShown;
    public static int yScrollPos;

    /** Closes the pack opened for loading. */
    public static void endLoading() {
        GameEngine.loadResource(null);
    }

    /** The image of sprite id: the loaded sheet itself, which TileMap.setImage shares. */
    public static Object loadImage(int id) {
        return sprites[id];
    }

    /**
     * Loads scene n from the table "scene<n>" and enters the map (mode 0). Row 0 is the map: width
     * and height in tiles and the screen point of tile (0, 0); row 1 is the scroll layout
     * (GameStateIO.setLayout); every later row is one object record, its type code first, in the
     * layout of the PlayerUnit factory for that code (0x78 marks an area, 0x80 a link). The old
     * scene is torn down first; the camera starts on the player and the location's music plays.
     */
    public static void loadLevel(int level) {
        GameLoop.resetScene();
        TileGameEngine.clearEntries();
        screenId = level;
        short[][] scene = readTable(new StringBuffer("scene").append(level).toString());
        sceneData = scene;
        mapWidth = scene[0][0];
        mapHeight = scene[0][1];
        originX = scene[0][2];
        originY = scene[0][3];
        // The world is the box round the map's diamond; a map smaller than the view is centred in
        // a world of the view's size.
        int width = (mapWidth + mapHeight) << 3;
        int height = ((mapWidth + mapHeight) << 2) + 8;
        // Tile (0, 0) is the diamond's top corner, at originX; the left corner lies mapHeight × 8
        // pixels left of it.
        GameEngine.boundLeft = originX - (mapHeight << 3);
        GameEngine.boundTop = originY;
        if (width < GameEngine.viewWidth) {
            // For example, a view 240 wide and a world 176 wide move the left bound 32 to the
            // left, so the map sits in the middle of a 240-wide world.
            GameEngine.boundLeft -= (GameEngine.viewWidth - width) >> 1;
            width = GameEngine.viewWidth;
        }
        if (height < GameEngine.viewHeight) {
            GameEngine.boundTop -= (GameEngine.viewHeight - height) >> 1;
            height = GameEngine.viewHeight;
        }
        GameEngine.boundWidth = width;
        GameEngine.boundHeight = height;
        GameStateIO.setLayout(scene[1]);
        // The counts are cleared before the object records, whose NPCs are counted into countA and
        // countB for setupEnemyUnits.
        countA = 0;
        countB = 0;
        // Row 0 is the map and row 1 the scroll layout. A record whose type code has no case here
        // is skipped.
        for (int i = 2; i < scene.length; i++) {
            short[] data = scene[i];
            switch (data[0]) {
                case 0x7c:
                    PlayerUnit.createBasic(data);
                    break;
                case 0x7b:
                    PlayerUnit.createNpc(data);
                    break;
                case 0x76:
                    PlayerUnit.createFixed(data);
                    break;
                case 0x77:
                    PlayerUnit.createStatic(data);
                    break;
                case 0x79:
                    PlayerUnit.createSpecial(data);
                    break;
                case 0x7a:
                    PlayerUnit.createSimple(data);
                    break;
                case 0x7d:
                    PlayerUnit.createItem(data);
                    break;
                case 0x81:
                    PlayerUnit.createAnimated(data);
                    break;
                case 0x78:
                    GameMenu.addAreaRecord(data);
                    break;
                case 0x80:
                    PlayerUnit.addCache(data);
                    break;
            }
        }
        // The scene must hold a unit of kind 1. centerCamera reads its position a few lines on.
        player = PlayerUnit.findByKind(1);
        // The NPCs of each side (countA, countB) get their pools of outfit sheets, then their
        // levels, outfits and stats.
        BitReader.rebuildHandles();
        BitReader.setupEnemyUnits(false);
        GameMenu.buildMap();
        // The search district's queues (emptied on leaving it, GameLoop.resetScene) come back from
        // their saved rows, their points this scene's units again; the points searched are
        // counted anew.
        if (level == 16) {
            // The counts start from zero on every entry into district 16, before its queues are
            // rebuilt.
            doneCount = new int[4];
            ItemStore.rebuildSlots();
            ItemStore.restoreSlotUnits();
        }
        candidates = new PlayerUnit[8];
        facing = 2;
        scrolling = false;
        // One background layer shows the location's map under the units.
        spriteCount = 1;
        SpriteView.setView(GameEngine.viewWidth, GameEngine.viewHeight, GameEngine.boundWidth, GameEngine.boundHeight);
        SpriteView.placeSprite(0, null, null, null, GameEngine.tileMap, 0, 16, 1, 1);
        // The view and world size are set before the camera is centred. setOrigin reads the camera
        // position, so it comes after centerCamera.
        MapHelper.centerCamera(player.posX, player.posY);
        GameEngine.scrolling = false;
        SpriteView.setOrigin(0, GameEngine.cameraX, GameEngine.cameraY);
        stateTimer = 2;
        playMusic(musicFor(level));
        GameLoop.changeScreen(0);
    }

    /** The record's bytes, or null when the record store does not exist or is empty. */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record 1 is read. Any failure of the record store gives null, as a missing
            // store does.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static Object cachedLayer;
    public static int[][] cachedRows;
    public static int cacheSize;
    public static short[][] levelData;
    public static int loadState;
    public static Object[] mapCache;
    public static Object mapData;
    public static short[][] missionData;
    public static short[][] objectData;
    public static byte[] saveData;
    public static short[][] savedFrameData;
    /** The scene a game runs in (loadLevel); null until a game has started in this run. */
    public static Object sceneData;
    public static Object spriteCache;
    public static Object[] spriteImages;
    public static Object tileCache;
    public static Object unitCache;
    public static boolean unitsLoaded;

    public static byte getByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    public static void putByte(byte[] buffer, int offset, byte value) {
        buffer[offset] = value;
    }


    public static long readLong(byte[] buffer, int offset) {
        // The low half is masked to 32 bits so its sign does not fill the high half. A high int of
        // 0 and a low int of -1 give 4294967295, not -1.
        return ((long) TileGameEngine.readInt(buffer, offset) << 32) | (TileGameEngine.readInt(buffer, offset + 4) & 0xffffffffL);
    }


    /** The elements of layout group from first on take back their original cells. */
    public static void resetLayer(int group, int first) {
        GameEngine.ensureLoaded(group);
        // Every element from first to the group's last gets its original values back.
        MapHelper.copyRows(group, first, GameEngine.layers[group].length - 1);
    }

    /** Removes the record store name (the game record when a new game erases it). */
    public static void deleteRecord(String name) {
        try {
            // A store that does not exist throws; the exception is ignored, so deleting twice does
            // nothing more.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /** Writes the data as record 1 of the named store, creating it when needed. */
    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first save adds the record, which in a new store is record 1. Later saves
            // overwrite record 1. A failed save leaves the earlier record as it was.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Removes entry index of a unit or queue array: the later entries move down one and the last
     * becomes free (-1, the value BitReader clears these arrays to).
     */
    public static void shiftIntArray(int[] values, int index) {
        // index must be less than values.length. [5, 7, 9, -1] with index 1 becomes [5, 9, -1,
        // -1]. The last index moves nothing and only clears that place.
        System.arraycopy(values, index + 1, values, index, values.length - 1 - index);
        values[values.length - 1] = -1;
    }

    /** Saves the current menu state (true) or puts the saved one back and drops it (false). */
    public static void storeSnapshot(boolean save) {
        if (save) {
            // The menuItems array itself is kept, with the index and item copied. Each save
            // replaces the one before it.
            snapshot = new Object[] {menuItems, new int[] {selectedIndex, selectedItem}};
        } else {
            // A restore needs a save before it; after it snapshot is null, so a second restore
            // throws NullPointerException.
            menuItems = (int[]) snapshot[0];
            selectedIndex = ((int[]) snapshot[1])[0];
            selectedItem = ((int[]) snapshot[1])[1];
            snapshot = null;
        }
    }

    /** Big-endian, like TileGameEngine.writeInt. */
    public static void writeLong(byte[] buffer, int offset, long value) {
        // The high int goes first, so the 8 bytes are big-endian, as readLong reads them.
        TileGameEngine.writeInt(buffer, offset, (int) (value >> 32));
        TileGameEngine.writeInt(buffer, offset + 4, (int) value);
    }

    public static int[] backupCounts;
    public static short[][] backupRows;
    public static PlayerUnit[][] backups;
    /** Whether each of those actions is ready again (3 hours after its use). */
    public static boolean[] cooldownReady = new boolean[3];
    public static boolean[] missionReady;
    public static int[][] records;
    public static boolean[] resetFlags;
    public static byte[] saveBuffer;
    public static int[] savedBounds = new int[4];
    public static int[] savedCounts;
    public static short[][] savedRows;
    public static int[][] savedTypes = new int[4][12];
    public static int[][] savedUids = new int[4][12];
    public static int saveVersion = 1;
    public static int[] storeParams;

    /** Drops the key of this frame. */
    public static void clearInput() {
        keyCode = -1;
    }

    public static int getKey() {
        return keyCode;
    }

    public static boolean isKeyDown(int key) {
        return heldKey == key;
    }

    /** The held direction key (1-4 or its digit twin), or -1. */
    public static int pendingInput() {
        // Only the direction codes and their digit twins count; any other held key, fire included,
        // gives -1.
        switch (heldKey) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 10:
            case 12:
            case 14:
                return heldKey;
        }
        return -1;
    }

    public static boolean altInput;
    public static boolean blockInput;
    public static int cheatCount;
    public static int cheatLevel;
    public static boolean holdKey;
    public static int inputAction;
    public static int inputCooldown;
    public static int inputDelay;
    public static boolean inputLocked;
    /** The key pressed this frame (logical code, see GameEngine.logicalKey), or -1. */
    public static int keyCode = -1;
    public static boolean keyFlagA;
    public static boolean keyFlagB;
    public static boolean lockInput;
    public static boolean okPressed;
    public static int softKeyState;

    /** Starts track as the looping music; the locations 14..17 use 0, 1, 10 and 13. */
    public static void playMusic(int track) {
        EventPlayer.playSound(track, 0);
    }


    /**
     * Achievement progress of a group (missionData column 3): a value above 0 is a new best,
     * kept when higher; 0 counts one more. A row that reaches its target is complete and its
     * popup (dialog 9) is queued.
     */
    public static void addAchievementProgress(int group, int value) {
        // The last row of the table closes it and is no achievement (MissionManager's loops).
        for (int i = 0; i < missionData.length - 1; i++) {
            if (missionData[i][3] != group) {
                continue;
            }
            int before = progress[i][0];
            // A positive value is a best score and never lowers the count. Any other value adds
            // one. For example, with 3 stored, 5 gives 5 (+2), 2 gives 3 (+0) and 0 gives 4 (+1).
            int now = value > 0 ? (value > before ? value : before) : before + 1;
            progress[i][0] = now;
            // Groups must be numbered consecutively from groupIds[0]; the group's total and the
            // overall total move by the same difference.
            groupProgress[group - groupIds[0]][0] += now - before;
            totalProgress += now - before;
            // isComplete makes the popup queue once per row, even when later progress passes the
            // target again.
            if (!isComplete[i] && now >= progress[i][1]) {
                isComplete[i] = true;
                showMenu(9, new int[] {i}, false);
            }
        }
    }

    public static boolean hasPlayer;
    public static boolean musicEnabled;
    public static PlayerUnit player;
    public static int playerRole;
    public static int playMode;
    public static boolean soundEnabled;
    public static int soundMode;
    public static boolean soundOn;
    public static boolean trackingEnabled;

    /** Cash (the hard currency, GameState.money) goes up by amount when add, else down. */
    public static void addCash(int amount, boolean add) {
        money += add ? amount : -amount;
    }

    /** Coins (the soft currency) go up by amount when add, else down. */
    public static void addCoins(int amount, boolean add) {
        coins += add ? amount : -amount;
    }



    /** Billing service (the stand-in stubs/Billing.java here): whether purchases can be offered. */
    public static boolean isPurchaseOk() {
        return Billing.isPurchaseOk();
    }

    /** Billing: orders pack type (2 or 3) of currency name ("Coin" or "Cash"). */
    public static void setCurrency(int type, String name) {
        Billing.setCurrency(type, name);
    }

    public static int avatarsUnlocked;
    public static int bonusGoldA;
    public static int bonusGoldB;
    public static int coins;
    public static boolean coinsChanged;
    public static String currencyName;
    public static int currencyType;
    public static int maxCoins;
    public static int money;
    public static String priceCash1;
    public static String priceCash2;
    public static String priceCoin1;
    public static String priceCoin2;
    /** Stock of the six shop items (BitReader.handleShopAction); [0] and [1] are the battle's special and heal charges. */
    public static int[] purchaseCounts = new int[6];
    public static int purchaseType;
    public static boolean shopOpen;
    public static boolean upgradeUnlocked;

    /**
     * The hero's pool in a fashion battle, from the level and the sum of the three stats: the
     * rival's formula (BattleController2.enterFashionBattle) with the stats instead of the level bonus.
     */
    public static int calcBase(int level, int statSum) {
        // The multiplication comes before the division by 10. Level 5 with stats 30 gives 26 × 45
        // / 10 = 117, plus 20, plus 10: 147.
        return 26 * (level * 9) / 10 + 20 + statSum / 3;
    }

    /** The first mission's reward at the tutorial's last step (14) ends it: free play. */
    public static void finishRound() {
        state = 0;
    }

    /** a divided by b in 8.8 fixed point. */
    public static int fixedDiv(int a, int b) {
        // a is widened to long before the shift, so a values of 2^23 and above do not overflow.
        // For example, fixedDiv(256, 512) is 65536 / 512 = 128, which is 0.5 in 8.8. A b of 0
        // throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    /** a times b in 8.8 fixed point. */
    public static int multiply(int a, int b) {
        // The product is widened to long before the shift, so two 8.8 values near the int limit do
        // not overflow; multiply(384, 512) is 1.5 × 2 = 196608 >> 8 = 768, which is 3.0. The shift
        // rounds down, so multiply(-1, 1) gives -1, not 0.
        return (int) (((long) a * b) >> 8);
    }


    /** A random whole number from min up to, not including, max. */
    public static int randomRange(int min, int max) {
        // An empty or reversed range gives min rather than a division by zero.
        if (max <= min) {
            return min;
        }
        // >>> 1 clears the sign bit, so the remainder is never negative. randomRange(3, 7) gives
        // 3..6.
        return min + (random.nextInt() >>> 1) % (max - min);
    }
    public static int[][] percents;

    /** Puts the sheet in the first free (null) place of the array; a full array keeps its sheets. */
    public static void addSprite(TileMap[] sheets, TileMap sheet) {
        // When the array is full, the sheet is dropped and nothing reports it.
        for (int i = 0; i < sheets.length; i++) {
            if (sheets[i] == null) {
                sheets[i] = sheet;
                return;
            }
        }
    }

    /** An element animates while its sprite is loaded. */
    public static boolean canAnimate(int group, int id) {
        // -1 and any id outside the array mean no sprite, so the element does not animate.
        int sprite = GameEngine.layers[group][id][5];
        return sprite >= 0 && sprite < sprites.length && sprites[sprite] != null;
    }

    /** Empties an array (the units, their sheets); the units themselves are released by the caller first. */
    public static void clearUnits(Object[] units) {
        // Only the array places are cleared; the unit objects are not touched.
        for (int i = units.length - 1; i >= 0; i--) {
            units[i] = null;
        }
    }

    /** Ends reading from the pack opened by GameEngine.loadResource; entries are read whole, so only the pack name is dropped. */
    public static void flushFrame() {
        GameEngine.pack = null;
    }

    /**
     * The two-button confirm of group 7 with a title and a text; the cursor starts on OK (171),
     * cancel is 172.
     */
    public static void showConfirmBox(String title, String text) {
        // The extras 175..188 get their layout values back too, but only 168..174 get entries, so
        // only those show.
        MapHelper.copyRows(7, 168, 188);
        TileGameEngine.addRange(7, 168, 174);
        TileGameEngine.setEntryLabel(7, 169, title);
        TileGameEngine.setEntryLabel(7, 170, text);
        menuItems = new int[]{171, 172};
        selectedIndex = 0;
        selectedItem = menuItems[selectedIndex];
    }

    /**
     * The missions' part of the game record, which GameStateIO.loadState reads back: whether the
     * bonus mission 26 runs (24), the mission states as shorts (25), progress (79) and goals (187),
     * and the three special-mission rows (295).
     */
    public static void saveMissions() {
        saveBuffer[24] = (byte) (missionState[26] != 0 ? 1 : 0);
        for (int i = 0; i < missionState.length; i++) {
            TileGameEngine.writeShort(saveBuffer, 25 + (i << 1), (short) missionState[i]);
        }
        GameStateIO.writeInt(missionProgress, 1, 79);
        GameStateIO.writeInt(missionGoal, 1, 187);
        GameStateIO.writeInt(missionRows, 2, 295);
    }

    /** Repaints background layer n in full. */
    public static void refreshLayer(int n) {
        // A layer number at or above spriteCount is ignored; loadLevel sets one layer.
        if (n < spriteCount) {
            SpriteView.redraw(n, GameEngine.cameraX, GameEngine.cameraY, GameEngine.viewWidth, GameEngine.viewHeight);
        }
    }


    /** Layout animation values name the sprite's animation directly. */
    public static int resolveFrame(short anim) {
        return anim;
    }

    /**
     * Sets whether layout group layer is the active one, whose elements with a limit fade in and
     * out with fadeLevel (GameLoop.drawCellSprite); off leaves no group fading.
     */
    public static void setLayerActive(int layer, boolean active) {
        activeLayer = active ? layer : -1;
    }


    /** Every element of the layout group gets draw mode mode (field 12; MapHelper.drawTile draws 0 and 2). */
    public static void setLayerMode(int group, int mode) {
        for (int id = GameEngine.layers[group].length - 1; id >= 0; id--) {
            // The cast keeps the low 16 bits of mode.
            GameEngine.layers[group][id][12] = (short) mode;
        }
    }



    public static int activeLayer;
    public static PlayerUnit activeUnit;
    public static PlayerUnit[] activeUnits;
    public static boolean animating;
    public static int animationTime;
    public static int animStep;
    public static int animTime;
    public static int animX;
    public static int animY;
    public static int[][] avatarTable;
    public static int bossTypeId;
    public static int camX;
    public static int camY;
    public static int[] cellPosTarget;
    public static PlayerUnit currentUnit;
    public static int defaultTile;
    public static PlayerUnit dragUnit;
    public static int extraUnitCount;
    public static PlayerUnit[] extraUnits;
    public static int frameCount;
    public static int frameCounter;
    public static int frameTime;
    public static int frameTimer;
    public static boolean hasMove;
    public static boolean hasSprites;
    public static boolean hasUnit;
    public static short health = 10;
    public static PlayerUnit hero;
    public static int heroBounty;
    public static boolean heroMode;
    public static String heroName;
    public static PlayerUnit heroUnit;
    public static int hp;
    public static int lastCamX;
    public static int lastCamY;
    public static int layerCount;
    public static int[] layerCounts;
    public static TileMap[] layers;
    public static int[] levelBounds;
    public static boolean moveLocked;
    public static Object overlayTarget;
    public static int pendingTarget;
    public static PlayerUnit pendingUnit;
    public static SpriteView previewSprite;
    public static int[] sideUnitCount;
    public static PlayerUnit[][] sideUnits;
    public static boolean skipFrame;
    public static int spawnCount;
    public static int spawnSide;
    public static TileMap[] spriteArray;
    public static int spriteCount;
    /** The sprite array: ids 0..167 are sprites of pack "/6", 168..187 scratch slots. */
    public static TileMap[] sprites = new TileMap[188];
    public static int spriteSheetId;
    public static Object[] spriteX;
    public static Object[] spriteY;
    public static PlayerUnit target;
    public static int targetIndex;
    public static boolean targetLocked;
        public static int targetX;
    public static int targetY;
    public static Object tempLayer;
    public static int tierTarget;
    public static int tileBase;
    public static byte[] tileFlags;
    public static int tileIdx;
    public static TileMap[] tileMaps;
    public static PlayerUnit[][] tileOwners;
    public static Object tilesA0;
    public static Object tilesA1;
    public static Object tilesB0;
    public static Object tilesB1;
    public static int[] tmpBounds = new int[4];
    public static int totalTarget;
    public static int[] unitBuf = new int[10];
    public static int[] unitCount;
    public static int[][] unitFlags;
    /** The companion's name id, her graphic (Inventory.startSession); selectedId is her avatar id. */
    public static int unitKind;
    public static int[][] unitKinds;
    public static int unitLevel;
    public static int[][] unitLinks;
    public static int[][] unitModes;
    /** The companion's traits, kept by Inventory.startSession to rebuild her (restoreSession). */
    public static int[] unitParams = new int[11];
    public static PlayerUnit[] units;
    public static short[][] unitTable;
    public static int[][] unitTargets;

    /** A fade level moved by step, kept within 0 (faded out) and 10 (GameLoop.updateFade). */
    public static int adjustLevel(int step, int level) {
        // For example, level 9 with step 3 gives 10, and level 1 with step -4 gives 0.
        level += step;
        if (level < 0) {
            return 0;
        }
        return level > 10 ? 10 : level;
    }


    /**
     * The unit's tier: its level group less one, the way Inventory counts a reward tier (a unit's
     * level is params[5], as Inventory reads unitLevel).
     */
    public static int getTier(PlayerUnit unit) {
        return Inventory.getLevelGroup(unit.getParam5()) - 1;
    }

    public static boolean battleActive;
    public static boolean battleDone;
    public static int battleType;
    public static boolean bonusCollected;
    public static int bonusCount;
    public static boolean bonusFlag;
    public static int bonusGoal;
    public static int bonusIndex;
    public static int bonusX;
    public static int bonusY;
    public static int currentMission;
    public static boolean[] dirtyMissions;
    public static int displayExp;
    public static int expNeeded;
    public static int expPoints;
    public static int[][] expTable;
    public static int expTotal;
    public static int gameLevel;
    public static int[][] groupProgress;
    public static int level = 1;
    public static boolean levelActive;
    public static boolean[] levelAvail;
    public static int levelCapValue;
    public static int levelCur;
    public static boolean levelEnded;
    /**
     * The mission list on the map (entry 1; RandomSource.resetState clears 0..4): levelFlags 1 while
     * it shows, stateFlags while it slides in, menuFlags while it slides out.
     */
    public static int[] levelFlags = new int[5];
    public static int levelHi;
    public static int levelIndex;
    public static int levelLo;
    public static int[] levelProgress;
    public static int[] levelStates;
    public static int[] levelStats;
    public static int levelSum;
    public static short[][] levelTable;
    public static int levelTimer;
    public static int missionCount;
    /** Mission definitions, one row a mission (27), read from the table "missions". */
    public static short[][] missionDefs;
    public static int[] missionGoal = new int[27];
    public static int[] missionProgress = new int[27];
    public static int missionQuota;
    public static int missionRangeEnd;
    public static int missionRangeStart;
    public static int[][] missionRows = new int[3][6];
    public static int[] missionState = new int[27];
    public static boolean[] missionSeen;
    public static int[][] slotCells;
    /** Search queue sizes, one a search spot (ItemStore.handleKeys works on currentSlot). */
    public static int[] slotCounts = new int[4];
    public static int[] currencyFlags;
    public static int missionType;
    /** The scene to load when the IAP shop returns to the game (EventPlayer.resetMenuState); none: -1. */
    public static int pendingLevel = -1;
    public static int[][] progress = new int[48][2];
    public static int progressBase;
    public static int progressCur;
    public static int progressFlag;
    public static int rewardExperience;
    public static int rewardKind;
    public static boolean rewardOpen;
    public static int rewardStatIndex;
    public static int rewardStatValue;
    public static int rewardTier;
    public static int score;
    public static int[] eventScores;
    public static int[] eventGoals;
    public static int[] slotMissionExp;
    public static int stage;
    public static int stageBase;
    public static int stageCount;
    public static int stageCounter;
    public static int stageId;
    public static int stageIndex;
    public static int stageOffset;
    public static int stageState;
    public static int stageSub;
    public static int subMissionIndex;
    public static short[][] subMissions;
    public static int tierCap;
    public static int tierCur;
    public static byte[] tierValues = new byte[100];
    public static int totalProgress;
    public static int winCount;


    /**
     * Puts the value in the first free (-1) place of a queue array; the caller counts the entry once
     * all its arrays have it.
     */
    public static void append(int[] values, int value) {
        // When there is no -1 place, the value is dropped and nothing reports it.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == -1) {
                values[i] = value;
                return;
            }
        }
    }


    /** Gives every sheet of the array its own frame data (BattleController.register for each). */
    public static void attach(TileMap[] sheets) {
        for (int i = 0; i < sheets.length; i++) {
            if (sheets[i] != null) {
                BattleController.register(sheets[i]);
            }
        }
    }

    /**
     * Dresses a unit sheet's head with item (unitTable row) and its trait (0..4). The blank
     * placeholder sheet has no head parts to swap, so there is nothing to copy.
     */
    public static void attachHead(TileMap sheet, int item, boolean facing, int trait) {
    }

    public static boolean canContinue() {
        return Billing.canContinue();
    }

    public static void changeState(int state) {
        MapHelper.enterState(state, true, false);
    }

    /** Billing: whether the unlock code pays the open order. */
    public static boolean checkCode(Integer p0) {
        return Billing.checkCode(p0);
    }

    /** Billing: closes the current order. */
    public static void commit() {
        Billing.commit();
    }

    /** Billing: the event of the session this frame (see stubs/Billing.java for the codes). */
    public static int getEvent() {
        return Billing.getEvent();
    }

    /** The point reached after time ms of a straight move that takes duration ms. */
    public static int[] interpolate(int fromX, int fromY, int toX, int toY, int duration, int time) {
        // A duration of 0 gives the end point for any time of 0 or more.
        if (time >= duration) {
            return new int[] {toX, toY};
        }
        // The multiplication comes before the division, so short moves keep their steps. From (0,
        // 0) to (100, 40) over 400 ms, 100 ms gives (25, 10).
        return new int[] {fromX + (toX - fromX) * time / duration, fromY + (toY - fromY) * time / duration};
    }

    /**
     * Puts the layout elements 0..last of group 7 (the shared panels) back to their original values,
     * so a panel opens as designed whatever earlier screens changed.
     */
    public static void resetPanels(int last) {
        MapHelper.copyRows(7, 0, last);
    }


    /** The click of a confirm key. */
    public static void onConfirm() {
        EventPlayer.playSound(29);
    }

    /** After a multi-tap key: the repeat timer restarts and the name field shows the text. */
    public static void refreshCounters() {
        idleTimer = 0;
        // The pending multi-tap character follows the typed text, so '_' shows as a cursor while
        // no character is pending.
        TileGameEngine.setEntryLabel(8, 24, new StringBuffer().append(inputText).append(labelChar).toString());
    }

    /** Removes the entries of group whose ids lie in first..last. */
    public static void removeRange(int group, int first, int last) {
        for (int id = first; id <= last; id++) {
            TileGameEngine.removeEntry(group, id);
        }
    }

    /**
     * A request to redraw the scene after its parts changed. The engine paints the whole scene every
     * frame, so the request needs nothing more.
     */
    public static void requestScene(byte layer, boolean now) {
    }

    /** Keys wait this many ms (a fresh wait, or with set false one more wait on top). */
    public static void setDelay(int ms, boolean set) {
        // For example, a wait of 200 with set false and 300 already waiting gives 500.
        inputDelay = set ? ms : inputDelay + ms;
    }


    public static void setLanguage(String language) {
        Billing.setLanguage(language);
    }

    /** The limit that MapHelper.drawTile compares the focus layer's sprite limits with. */
    public static void setLimit(int limit) {
        GameEngine.tileLimit = limit;
    }


    /** The layout group whose screen is shown (the view id). */
    public static void setRegion(int group) {
        viewId = group;
    }

    /**
     * The result panel of group 10 (TileGameEngine.dispatchAction): its kind (2 closes through
     * MenuUi.closeResult, any other through RandomSource.handleScreenAction) and whether it waits
     * for a key. The middle value, -1 at the one call, has no reader.
     */
    public static void setScene(int mode, int unused, boolean pending) {
        resultMode = mode;
        resultPending = pending;
    }

    /** Removes sheet index of the units' sheet array; the later sheets move down one. */
    public static void shiftHandles(TileMap[] sheets, int index) {
        // This works the same way as shiftIntArray, with null as the free value.
        System.arraycopy(sheets, index + 1, sheets, index, sheets.length - 1 - index);
        sheets[sheets.length - 1] = null;
    }

    /** The tutorial's hint on a board: the arrow over the entry the cursor is on. */
    public static void updateBoard() {
        for (int index = entryCount - 1; index >= 0; index--) {
            // Unlike setSelection, flag bit 4 is not checked, and the latest matching entry that
            // is shown is the one used.
            if (entries[index][1] == selectedItem && (entryFlags[index] & 1) != 0) {
                short[] element = GameEngine.layers[entries[index][0]][selectedItem];
                MenuUi.showPointer(element[2] + entryPositions[index << 1], element[3] + entryPositions[(index << 1) + 1]);
                return;
            }
        }
    }

    /**
     * IAP screen 11: the notice that ends a refused purchase (the group 7 dialog that
     * MenuUi.setupMenu(13) builds). Up/down move between its buttons; fire closes it and leaves the
     * shop.
     */
    public static void updateOverlay() {
        // The item is taken from the index before the key is handled, so fire acts on the item
        // shown this frame, and a move shows from the next frame.
        selectedItem = menuItems[selectedIndex];
        switch (getKey()) {
            case 1:
            case 8:
                // 1 and 8 step back and 2 and 14 step forward, both within 0..length - 1.
                selectedIndex = MenuUi.stepIndex(selectedIndex, 0, menuItems.length - 1, false, false);
                break;
            case 2:
            case 14:
                selectedIndex = MenuUi.stepIndex(selectedIndex, 0, menuItems.length - 1, true, false);
                break;
            // 11 is the code that setButtons gives the 5 key on the IAP keypad, so fire closes the
            // notice with either mapping.
            case 5:
            case 11:
                EventPlayer.playEffect(TileGameEngine.lookupActionCode(7, selectedItem));
                MenuUi.closeMenu();
                EventPlayer.setScreen(0);
                EventPlayer.resetMenuState();
                break;
        }
    }
    public static int actionCode;
    public static int actionDelay = -1;
    public static int actionFlag;
    public static int actionKind;
    public static boolean actionPending;
    public static int[] actions;
    public static int actionState;
    public static int[][][] actionTable;
    public static int activeCount;
    /** The event being shown (none: -1); queued dialogs wait while one shows. */
    public static int activeEvent = -1;
    public static byte[] activeFlags;
    public static int[] activeIds;
    public static int activeSide;
    public static int alertMode;
    public static Object altBuffer;
    public static int altIdx;
    public static boolean altReady;
    public static int altValue;
    public static int areaCount;
    public static short[][] areas;
    public static int baseId;
    public static long baseTime;
    public static boolean battleReady;
    public static boolean bLocked;
    public static boolean bufDirty;
    public static Object buffer;
    public static boolean busy;
    public static boolean[][] busyFlags;
    public static int campaignFlag;
    public static boolean cancelPending;
    public static PlayerUnit[] candidates;
    public static boolean capsLock;
    public static boolean clickLock;
    public static int closestDistance;
    public static int closestIndex;
    public static int command;
    public static int confirmDelay;
    public static boolean confirmOpen;
    public static boolean confirmPending;
    public static int confirmStep;
    public static boolean continueAvailable;
    /** When each of the companion's three paid-for actions (97, 102, 109) was last used. */
    public static long[] cooldownStarts = new long[3];
    public static int countA;
    public static int countB;
    public static int counter;
    public static int[] counters = new int[4];
    public static int[] counts;
    public static int currentGroup;
    public static int currentId;
    public static int curValue;
    public static int defaultValue;
    public static int[][] depthMap;
    public static boolean dirty;
    public static int dirtyCount;
    public static int dirtyFlag;
    public static int[] dirtyIdx;
    public static TileMap[] dirtyMaps;
    public static int dirtyMax;
    public static int[] dirtyOffX;
    public static int[] dirtyOffY;
    public static int dirtyX;
    public static int dirtyY;
    /** Partners met, 8 a group (a partner's id / 100 is her group, id % 100 her place in it). */
    public static int[] discovered = new int[64];
    public static int displayCap;
    public static int[] doneCount;
    public static boolean dragging;
    public static boolean enabledFlag;
    /** A new game starts with full energy (10) and a full second gauge. */
    public static int energy = 10;
    public static int eventCode;
    public static boolean exitFlag;
    public static int exitMode;
    public static int extraCount;
    public static int extraInt4;
    public static int facing;
    public static boolean fastMode;
    public static boolean[] subMissionBought = new boolean[4];
    public static boolean flagSkip;
    public static int[] flagTemplate = new int[4];
    public static boolean flagX;
    public static boolean panelShowsHero;
    public static boolean forceRedraw;
    public static int gameMode;
    public static int gauge;
    public static int[] groupCounts;
    public static int[] groupIds;
    public static TileMap[] handles;
    public static boolean hardMode;
    public static boolean hasAction;
    public static boolean hasAltAction;
    public static boolean hasBuffer;
    public static boolean hasEffect;
    public static boolean hasFlag;
    public static boolean hasPending;
    public static boolean helpOpen;
    public static int hourValue;
    public static boolean idleEnabled;
    public static int idleExpired;
    public static int idleTimer;
    public static int[] ids;
    public static int[] indexes;
    public static boolean introLocked;
    public static boolean introOpen;
    public static boolean introPending;
    public static boolean inTutorial;
    public static boolean isBusy;
    public static boolean[] isComplete = new boolean[48];
    public static boolean isDisabled;
    public static boolean isInRound;
    public static int[] kindIds;
    public static int[] kindPool;
    public static short[][] kindTable;
    public static int lastAction;
    public static int lastActionId;
    public static long lastCheck;
    public static int lastCode;
    public static int lastCommand;
    public static int lastDelta;
    public static int lastIndex;
    public static int lastMode;
    public static Object lastOpts;
    public static Object lastStrs;
    public static int lastTick;
    public static boolean linkAvailable;
    public static int linkState;
    public static boolean locked;
    public static boolean lockFlag;
    public static boolean lockSet;
    public static int mapHeight;
    public static int mapIndex;
    public static Object mapSource;
    public static int mapWidth;
    public static String marker;
    public static int maxEnergy = 10;
    public static int maxExp;
    public static int maxHealth = 10;
    public static int maxHp;
    public static int maxLevels;
    public static boolean merging;
    public static int[][] messageTable;
    public static GloftFAIM midlet;
    public static int minuteValue;
    public static boolean modalActive;
    public static boolean modalOpen;
    public static int mode;
    public static int modeCounter;
    public static boolean navigationEnabled;
    public static boolean needsRedraw;
    public static boolean needsRefresh;
    public static int nextAction;
    /** The scratch buffer RandomSource.formatWithCommas builds numbers in. */
    public static StringBuffer numBuf = new StringBuffer();
    public static int objectCount;
    public static int[] objectCounts;
    public static int[][] objectIndex;
    public static int[][] objectKind;
    public static PlayerUnit[] objects;
    public static int offA;
    public static int offB;
    public static int offC;
    public static int offD;
    public static int offX;
    public static int offY;
    public static int originX;
    public static int originY;
    public static boolean overlayMode;
    public static boolean paused;
    public static boolean pausedFlag;
    public static int pauseTimer;
    public static int pendingAction;
    public static int pendingAmount;
    public static boolean pendingConfirm;
    public static int pendingCount;
    public static int pendingEffect;
    public static Object pendingEvent;
    public static int pendingFlag;
    public static int pendingId;
    public static boolean pendingLock;
    public static int pendingRank;
    public static boolean pendingReturn;
    public static int pendingState;
    public static int pendingTimer;
    public static int pendingType;
    public static boolean pendingUpdate;
    public static int phaseA;
    public static int phaseKind;
    public static int points;
    public static TileMap[] poolA;
    public static TileMap[] poolB;
    public static int[] preloadIds;
    public static int previousGameMode;
    public static int progressMax;
    public static boolean promptActive;
    public static int[][] queuedParams;
    public static int[][] queueIds;
    public static int queueSize;
    public static boolean quitRequested;
    public static boolean randomAvatars;
    public static boolean ready;
    public static boolean readyFlag;
    public static int recordCount;
    public static boolean redraw;
    public static int remainingCount;
    public static int[] requiredCount;
    public static int[] reserveCount;
    public static boolean resetPending;
    public static boolean resetRequested;
    public static int resultCode;
    public static int resultMode;
    public static boolean resultPending;
    public static boolean resumeAvailable;
    public static boolean resumePending;
    public static int retryCount;
    public static int returnLoop;
    public static boolean revealAll;
    public static boolean roundActive;
    public static short[][] rowsBuf;
    public static boolean runFlag;
    public static int savedCampaignIndex;
    public static int savedCounter;
    public static int savedD;
    public static int savedE;
    public static int savedF;
    public static int savedMode;
    public static String savedName;
    public static int saveId;
    public static boolean saveNeeded;
    public static boolean scanLocked;
    public static SceneHandler sceneHandler;
    public static boolean sceneReady;
    public static int sceneTimer;
    public static int secondValue;
    public static long sessionBase;
    public static int setupMode;
    public static int side;
    public static int[] sideCounts;
    public static int[][] sideFlags;
    public static int[][] sideUids;
    public static boolean siegeEnabled;
    public static int silent;
    public static boolean skipAll;
    public static boolean skipIntro;
    public static boolean skipNext;
    public static int specialGraphic;
    public static int[][] specialKinds;
    public static int specialTypeId;
    public static long[] startTimes;
    public static int statA;
    public static int statB;
    public static int statC;
    public static int state;
    public static Object stateBuffer;
    public static boolean[] stateFlags = new boolean[5];
    public static int stateTimer;
    public static int[] stats;
    public static int[][] statusA;
    public static int[][] statusB;
    public static int[][] statusC;
    public static int[][] statusD;
    public static int step;
    public static int stepSize;
    public static int subMode;
    public static int subState;
    public static boolean suspended;
    public static boolean[] switches = new boolean[30];
    public static int[] heroOutfit = new int[11];
    public static int heroTint;
    public static int[][] searchItems;
    public static int teamIndex;
    public static int[][] teamMembers;
    public static int[] teamSizes;
    public static int tempTimer;
    public static int thresholdA;
    public static int thresholdB;
    public static int thresholdC;
    public static int tierMax;
    public static Object tileBuffer;
    public static int[][] timeLimits;
    public static long timeOffset;
    public static int timeoutLimit;
    public static int timerA;
    public static int timerB;
    public static int timerC;
    public static long[] timers = new long[5];
    public static long[] timestamps;
    public static boolean trial;
    public static boolean tutorialActive;
    public static boolean tutorialDone;
    public static int tutorialStep;
    public static short[][] typeTable;
    public static boolean useDefault;
    public static int waitTimer;

    /** The key held down now, or -1. */
    public static int heldKey = -1;

    /** A jar resource as bytes, or null when there is none. */
    public static byte[] readResource(String name) {
        try {
            InputStream in = GameState.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** A jar resource as UTF-8 text, or null when there is none. */
    public static String readText(String name) {
        byte[] data = readResource(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // When UTF-8 is not supported, the device's default encoding decodes the bytes.
            return new String(data);
        }
    }

    /** The whole numbers in the text, separated by spaces, commas or line ends. */
    public static short[] parseShorts(String text) {
        // Each number takes at least one character and one separator, so length / 2 + 1 places are
        // enough: "1 2 3" has length 5 and gives 3 places for its 3 numbers.
        short[] values = new short[text.length() / 2 + 1];
        int count = 0;
        int start = -1;
        for (int i = 0; i <= text.length(); i++) {
            // A separator is faked one place past the end, so a number that ends the text is still
            // closed and stored.
            char c = i < text.length() ? text.charAt(i) : ' ';
            // Any character that is not a digit or '-' separates numbers, not only spaces and
            // commas: "12;x-3" gives 12 and -3. A lone "-" or "3-4" reaches Integer.parseInt as is
            // and throws NumberFormatException.
            boolean digit = c == '-' || (c >= '0' && c <= '9');
            if (digit && start < 0) {
                start = i;
            } else if (!digit && start >= 0) {
                // The cast keeps the low 16 bits, so a value outside the short range wraps: 40000
                // is stored as -25536.
                values[count++] = (short) Integer.parseInt(text.substring(start, i));
                start = -1;
            }
        }
        short[] result = new short[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /** String table "/1": one "id=text" a line. */
    public static String[] strings;

    /**
     * Draws text wrapped into the box of layout element (group, id): x/y at [2]/[3], width [5],
     * height [6], moved by dx/dy. Null text draws the element's own string (field 11, -1 = none).
     * A highlighted text is drawn in yellow.
     */
    public static void drawText(Graphics g, String text, int group, int id, boolean highlight, int dx, int dy) {
        GameEngine.ensureLoaded(group);
        short[] box = GameEngine.layers[group][id];
        // An element without a string of its own (field 11 below 0) and no text given draws
        // nothing.
        if (text == null && box[11] >= 0) {
            text = getString(box[11]);
        }
        if (text == null) {
            return;
        }
        // A width of 0 or less wraps at the screen width.
        short width = box[5] > 0 ? box[5] : (short) screenWidth;
        short[] rows = textLayout.layout(text, width, false);
        int lineHeight = textLayout.getLineHeight() + textLayout.getSpacing();
        // The font goes on before the colour; the colour is always white or, for highlighted text,
        // yellow.
        g.setFont(textLayout.font);
        g.setColor(highlight ? 0xffff00 : 0xffffff);
        // rows[0] is the number of lines, followed by a start and an end index per line. {2, 0,
        // 10, 11, 20} draws text 0..9 and then 11..19 one line lower.
        for (int row = 0; row < rows[0]; row++) {
            g.drawSubstring(text, rows[1 + row * 2], rows[2 + row * 2] - rows[1 + row * 2], box[2] + dx, box[3] + dy + row * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws elements first..last of a layout group by type: buttons (the selected one pressed),
     * sprites and texts (the selected one highlighted).
     */
    public static void drawRange(Graphics g, int group, int first, int last, int selected, boolean shown) {
        drawRangeAt(g, group, first, last, selected, shown, 0, 0);
    }

    /** The menu state while the main menu covers the game: lists, index and item. */
    public static Object[] snapshot;

    /**
     * A game table shipped as the text resource "/t/name": one row a line, whole numbers separated
     * by spaces; lines starting with # are comments. Null when the table does not ship.
     */
    public static short[][] readTable(String name) {
        String text = readText(new StringBuffer().append("/t/").append(name).toString());
        if (text == null) {
            return null;
        }
        short[][] rows = new short[0][];
        // Rows are added one at a time and may differ in length. A resource of only blank and #
        // lines gives zero rows, not null.
        for (int start = 0; start < text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim drops a '\r' before the line break and any indent, so an indented # still marks
            // a comment.
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            short[][] grown = new short[rows.length + 1][];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            grown[rows.length] = parseShorts(line);
            rows = grown;
        }
        return rows;
    }

    /** readTable with int cells. */
    public static int[][] readIntTable(String name) {
        short[][] rows = readTable(name);
        if (rows == null) {
            return null;
        }
        int[][] table = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            table[i] = new int[rows[i].length];
            // The short values widen to int with their sign kept.
            for (int j = 0; j < rows[i].length; j++) {
                table[i][j] = rows[i][j];
            }
        }
        return table;
    }

    /**
     * The music of a location: the districts 14..17 play 0, 1, 10 and 13 (as GameMenu.openMenu
     * restores them); the interiors play the shop music 2 (BitReader.enterScreen).
     */
    public static int musicFor(int location) {
        switch (location) {
            case 14:
                return 0;
            case 15:
                return 1;
            case 16:
                return 10;
            case 17:
                return 13;
        }
        return 2;
    }

    public static java.util.Random random = new java.util.Random();

    /**
     * Whether the mode-16 HUD band (layer 7, 45..55) slides in; RandomSource.updateTimers moves it
     * until it reaches its place. Kept apart from scrolling, the flag of the player's walk.
     */
    public static boolean bonusSliding;

    /** The item a store page acted on last: its entry id less 16 (ItemStore.handleMenuCommand). */
    public static int pageItem;

    /** The device key that setButtons remaps (0: none) and the logical code it then gives. */
    public static int remapKey;

    public static int remapCode;

    /** The colour fillAlphaRect fills with (setFillColor). */
    public static int fillColor;

    /**
     * The clothes the hero owns (the closet): type ids in the order bought, free entries -1
     * (BattleController.addToBucket, initSearch). The game record holds its 10 entries.
     */
    public static int[] closet = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /** Whether the wardrobe of an interior (10, 25, 28) is open over its map (RandomSource.openWardrobe). */
    public static boolean wardrobeOpen;
}
