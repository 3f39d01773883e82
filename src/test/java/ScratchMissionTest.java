import static org.junit.Assert.*;
import org.junit.Test;

public class ScratchMissionTest {
    @Test
    public void scratch() throws Exception {
        Play.inGame();
        GameState.gameMode = 5;
        GameState.playSound(3, 0);
        System.out.println("queue " + GameState.queueSize + " complete " + GameState.isComplete[3] + " prog " + GameState.progress[3][0]);
        Game.frames(1);
        System.out.println("dialog " + GameState.dialogOpen + " id " + GameState.dialogId + " row " + GameState.currentRow + " cells " + GameState.cellCount + " screen " + GameState.screenState);
        for (int i = 0; i < GameState.cellCount; i++) System.out.print(GameState.slotCells[i][1] + ":" + GameState.rowLabels[i] + " ");
        System.out.println();
        Game.frames(2);
        System.out.println("still " + GameState.dialogOpen);
        Game.press(5, 1);
        System.out.println("closed? " + GameState.dialogOpen + " screen " + GameState.screenState + " cells " + GameState.cellCount);
        // list page
        MissionManager.enterState(1);
        System.out.println("list cells " + GameState.cellCount + " slots " + GameState.slotCount);
        for (int i = 0; i < GameState.cellCount; i++) if (GameState.rowLabels[i] != null) System.out.print(GameState.slotCells[i][1] + ":" + GameState.rowLabels[i] + ":" + GameState.rowPercent[i] + " ");
        System.out.println();
    }
}
