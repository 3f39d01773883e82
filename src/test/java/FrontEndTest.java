import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scratch: walk the front end. */
public class FrontEndTest {

    static void choose(int option) {
        // select main menu option value 'option'
        for (int i = 0; i < 10; i++) {
            int cur = GameState.mainMenuOptions[GameState.menuScroll + GameState.selectedItem - 151];
            if (cur == option) break;
            Game.press(2, 2);
        }
        Game.press(5, 3);
    }

    @Test
    public void walk() throws Exception {
        Game.start();
        Game.press(5, 6);
        choose(6);
        System.out.println("credits state " + GameEngine.state + " scroll " + GameState.creditsScroll);
        Game.frames(10);
        System.out.println("scroll " + GameState.creditsScroll);
        Game.press(18, 3);
        System.out.println("state " + GameEngine.state);
        choose(5);
        System.out.println("state " + GameEngine.state + " items " + GameState.menuItems.length + " sel " + GameState.selectedItem);
        Game.press(1, 2);
        System.out.println("sel " + GameState.selectedItem);
        Game.press(5, 3);
        System.out.println("state " + GameEngine.state + " tut " + GameState.state + " entries " + GameState.entryCount);
        Game.press(8, 2); Game.press(8, 2);
        System.out.println("text '" + GameState.inputText + "' char " + GameState.labelChar);
        Game.frames(30);
        Game.press(9, 2);
        System.out.println("text '" + GameState.inputText + "' char " + GameState.labelChar);
    }
}
