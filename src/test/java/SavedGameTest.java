import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The game record "Fashion_Icon0", play resumed from it, and its erase, played across
 * launches: the records are files, the first launch runs here and each later one in a JVM of its
 * own, which starts the MIDlet afresh and prints what came back (main).
 */
public class SavedGameTest {

    /**
     * A directory per run (nanoTime), so the records never meet those of another run.
     */
    static final File HOME = new File(System.getProperty("java.io.tmpdir"), "savedgame-" + System.nanoTime());

    @Test
    public void aPlayedGameComesBackAtTheNextLaunchAndAnEraseLeavesNothing() throws Exception {
        // Records become files under user.home; each launch below is given the same two settings.
        System.setProperty("rms", "file");
        System.setProperty("user.home", HOME.getPath());
        // Launch 1: a new game to the map; what play would have brought so far, then a card bought
        // in the item shop (quick menu '0', right, down, fire; fire, down, fire), which saves.
        Hub.onMap();
        // The date won: mission 2's reward brings level 2, and missions 3 (search) and 4 are
        // taken on.
        BattleTest.facing(100);
        FlirtTest.win();
        // A point searched in district 16 (1 of mission 3's 2) and its find passed on (back): the
        // search queue keeps it (state 7), the point searched.
        HubJobsTest.searchInDistrict16();
        Game.press(18, 3);
        assertEquals(7, GameState.slotState[0][0]);
        // Then to district 14, the shop 28 up there, whose closet puts the tutorial's find on
        // and back to district 14.
        MapTest.district14();
        MapTest.walk(Canvas.KEY_NUM4, 1);
        WardrobeTest.fireAfter(Canvas.KEY_NUM2, 11);
        WardrobeTest.fireAfter(Canvas.KEY_NUM8, 7);
        // A copy, since the array itself is changed when the outfit is put on.
        int[] outfit = (int[]) GameState.heroOutfit.clone();
        Game.press(5, 2);
        assertFalse(Arrays.equals(outfit, GameState.heroOutfit));
        Game.press(18, 2);
        MapTest.walk(Canvas.KEY_NUM2, 7);
        WardrobeTest.fireAfter(Canvas.KEY_NUM6, 4);
        assertEquals(14, GameState.screenId);
        // Set by hand as what play would have brought; every one of them is checked at the next
        // launch.
        GameState.coins = 1264;
        GameState.money = 56;
        GameState.level = 7;
        GameState.expPoints = 89;
        GameState.energy = 4;
        GameState.health = 6;
        GameState.heroTint = 3;
        // A record won (a battle mission's rival: the missions table names none yet).
        GameState.slotInts = new int[] {GameState.typeTable[3][4], -1, -1, -1, -1, -1};
        int stock = GameState.purchaseCounts[2];
        buy();
        // 1264 less the card's 30 leaves 1234.
        assertEquals(1234, GameState.coins);
        assertEquals(stock + 1, GameState.purchaseCounts[2]);

        // To the main menu (through the hub) and "play": the game that runs goes on where it
        // was, in the hub, with what was played; no saved game is read over it.
        int location = GameState.screenId;
        Game.mainMenu();
        assertEquals(0, GameEngine.state);
        Game.choose(1);
        Game.frames(10);
        assertEquals(15, GameEngine.state);
        assertEquals(location, GameState.screenId);
        assertEquals(3, GameState.gameMode);
        assertEquals(0, GameState.state);
        assertEquals(1234, GameState.coins);
        // Quit: exit, yes.
        Game.mainMenu();
        Game.choose(7);
        Game.press(1, 1);
        Game.press(5, 3);
        // Quitting must end the game loop within two seconds.
        GameEngine.loop.join(2000);
        assertFalse(GameEngine.loop.isAlive());
        assertNull(Game.failure);

        // Launch 2: "play" continues the saved game.
        Properties back = launch("continue");
        assertEquals("true", back.getProperty("clean"));
        assertEquals("15", back.getProperty("engine"));
        assertEquals("0", back.getProperty("step"));
        assertEquals("1234", back.getProperty("coins"));
        assertEquals("56", back.getProperty("money"));
        assertEquals("7", back.getProperty("level"));
        assertEquals("89", back.getProperty("exp"));
        // Computed afresh for level 7 when loaded, not taken as it was saved.
        assertEquals("" + MissionManager.getExpRequirement(7), back.getProperty("expNeeded"));
        assertEquals("4", back.getProperty("energy"));
        assertEquals("6", back.getProperty("health"));
        assertEquals("" + (stock + 1), back.getProperty("stock"));
        assertEquals("12 -1 -1 -1 -1 -1 -1 -1 -1 -1", back.getProperty("closet"));
        assertEquals(list(GameState.heroOutfit), back.getProperty("outfit"));
        assertEquals("3", back.getProperty("tint"));
        // The missions in progress, mission 3 at 1 of 2; loaded, they do not blink as new,
        // and the HUD's list starts put away.
        assertEquals("3 4", back.getProperty("missions"));
        assertEquals("2 1/2", back.getProperty("mission3"));
        assertEquals("0 0 0", back.getProperty("flags"));
        // The record comes back, and the records page (hub, pages, records) shows it.
        assertEquals(GameState.typeTable[3][4] + " -1 -1 -1 -1 -1", back.getProperty("records"));
        assertEquals(GameState.getString(GameState.typeTable[3][4]), back.getProperty("record0"));
        // The queued search is there again (state 7, its point searched) once the player
        // walks into district 16.
        assertEquals("1 7 40 false", back.getProperty("queue"));
        // The erase, in the same launch: new game, its confirm names the player, yes.
        assertEquals(GameState.replaceText(GameState.getString(1261), "YYY", GameState.savedName), back.getProperty("confirm"));
        assertEquals("3", back.getProperty("newStep"));
        assertEquals("none", back.getProperty("record"));
        assertEquals("0", back.getProperty("nameLength"));
        // The new game has none of the erased game's coins, cash or items, and full energy.
        assertEquals("0 0 " + GameState.maxEnergy + " 0", back.getProperty("fresh"));

        // Launch 3: nothing to resume: "play" starts a new game at its name entry. That game,
        // once saved, is erased in its turn.
        back = launch("play");
        assertEquals("true", back.getProperty("clean"));
        assertEquals("3", back.getProperty("step"));
        assertEquals("0", back.getProperty("coins"));
        assertEquals("none", back.getProperty("record"));
        // Removes this run's record files.
        delete(HOME);
    }

    /**
     * Depth first, since a directory must be empty to be deleted; listFiles is null for a file, so
     * the recursion stops there.
     */
    static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    /** The item shop (quick menu '0', right, down, fire): its first card bought, then back. */
    static void buy() {
        Game.press(6, 2);
        Game.press(4, 2);
        Game.press(2, 2);
        Game.press(5, 4);
        Game.press(5, 4);
        Game.press(2, 2);
        Game.press(5, 4);
        Game.press(18, 4);
    }

    /** New game on the main menu, yes. */
    static void erase() {
        Game.mainMenu();
        Game.choose(5);
        // The confirm's label is printed before yes is pressed.
        System.out.println("confirm=" + GameState.entryLabels[TileGameEngine.findEntryIndex(7, 170)]);
        Game.press(1, 1);
        Game.press(5, 3);
        Game.frames(5);
        System.out.println("newStep=" + GameState.state);
        System.out.println("record=" + (GameState.loadRecord("Fashion_Icon0") == null ? "none" : "kept"));
        // Byte 12 of the settings record is the name's length; 0 after the erase.
        System.out.println("nameLength=" + GameState.loadRecord("Fashion_Icon")[12]);
        System.out.println("fresh=" + GameState.coins + " " + GameState.money + " " + GameState.energy + " "
                + GameState.purchaseCounts[2]);
    }

    static String list(int[] values) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            text.append(i > 0 ? " " : "").append(values[i]);
        }
        return text.toString();
    }

    /** Runs main(what) in a new JVM over the same record files and reads what it printed. */
    static Properties launch(String what) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Under surefire the test class path is its own property; otherwise the JVM's class path.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder builder = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Drms=file",
                "-Duser.home=" + HOME.getPath(), "-cp", cp, "SavedGameTest", what);
        // Standard error is discarded, so the child can't block on a full pipe and only what main
        // prints is read.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads to the end of the stream before waitFor, so the child never stalls on a full
        // output pipe.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        process.waitFor();
        Properties values = new Properties();
        // Each printed "key=value" line becomes a property.
        values.load(new ByteArrayInputStream(out.toByteArray()));
        return values;
    }

    /** A later launch: the sound prompt, then "play" on the main menu; then the erase. */
    public static void main(String[] args) throws Exception {
        // A failure ends the launch (the emulator's threads would keep it running): no "clean".
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // halt skips the "clean" line and ends the emulator's threads with the launch.
            public void uncaughtException(Thread t, Throwable e) {
                System.out.flush();
                Runtime.getRuntime().halt(1);
            }
        });
        Game.start();
        Game.mainMenu();
        Game.choose(1);
        Game.frames(20);
        System.out.println("engine=" + GameEngine.state);
        System.out.println("step=" + GameState.state);
        System.out.println("coins=" + GameState.coins);
        if (args[0].equals("continue")) {
            System.out.println("money=" + GameState.money);
            System.out.println("level=" + GameState.level);
            System.out.println("exp=" + GameState.expPoints);
            System.out.println("expNeeded=" + GameState.expNeeded);
            System.out.println("energy=" + GameState.energy);
            System.out.println("health=" + GameState.health);
            System.out.println("stock=" + GameState.purchaseCounts[2]);
            System.out.println("closet=" + list(GameState.closet));
            System.out.println("outfit=" + list(GameState.heroOutfit));
            System.out.println("tint=" + GameState.heroTint);
            int[] missions = new int[GameState.activeCount];
            System.arraycopy(GameState.activeIds, 0, missions, 0, missions.length);
            System.out.println("missions=" + list(missions));
            System.out.println("mission3=" + GameState.missionState[3] + " " + GameState.missionProgress[3] + "/"
                    + GameState.missionGoal[3]);
            System.out.println("flags=" + GameState.activeFlags[0] + " " + GameState.activeFlags[1] + " " + GameState.levelFlags[1]);
            System.out.println("records=" + list(GameState.slotInts));
            // The left soft key opens the hub; its item 3, down twice and fire reach the records
            // page.
            Game.press(19, 4);
            Hub.choose(3);
            Game.press(2, 2);
            Game.press(2, 2);
            Game.press(5, 4);
            System.out.println("record0=" + GameState.entryLabels[GameState.firstEntry + 1]);
            Game.press(18, 3);
            Game.press(18, 4);
            // The queued search only comes back once the player is in district 16.
            HubJobsTest.toDistrict16();
            Game.frames(10);
            System.out.println("queue=" + GameState.slotCounts[0] + " " + GameState.slotState[0][0] + " "
                    + GameState.units[0].uid + " " + GameState.units[0].enabled);
            erase();
        } else {
            // A name, the map, a card bought (a save), then the erase.
            Game.press(8, 2);
            Game.frames(30);
            Game.press(19, 5);
            Hub.onMap();
            // Enough coins for the 30 card, so the purchase saves.
            GameState.coins = 100;
            buy();
            erase();
        }
        System.out.println("clean=" + (Game.failure == null));
        System.out.flush();
        // The emulator's threads would keep the JVM running; halt ends it once the output is
        // flushed.
        Runtime.getRuntime().halt(0);
    }
}
