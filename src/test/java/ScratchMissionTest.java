import static org.junit.Assert.*;
import org.junit.Test;

public class ScratchMissionTest {
    @Test
    public void scratch() throws Exception {
        Play.inGame();
        MissionManager.acceptMission(5);
        GameState.phase = 0;
        BattleController2.triggerMissions(7, -1, 1, 0, 0, 0);
        System.out.println("prog " + GameState.missionProgress[5] + "/" + GameState.missionGoal[5] + " state " + GameState.missionState[5]);
    }
}
