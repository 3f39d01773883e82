import static org.junit.Assert.*;
import org.junit.Test;

public class ScratchMissionTest {
    @Test
    public void scratch() throws Exception {
        Game.start();
        for (int g = 0; g < 22; g++) GameEngine.ensureLoaded(g);
        GameEngine.prepareGame();
        GameState.state = 0;
        BattleController2.refreshMissions();
        System.out.println("active " + GameState.activeCount + " ids " + GameState.activeIds[0]);
        BattleController2.triggerMissions(0, -1, 1, 0, 0, 0);
        System.out.println("state1 " + GameState.missionState[1]);
    }
}
