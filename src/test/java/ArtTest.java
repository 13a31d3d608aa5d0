/*
 * Checks that each image the game draws is loaded: the images present at the title, then, for
 * stages 1 to 6 entered through level select, that stage's explosion, bullet, background and actor
 * frames. Fields come from Phone by reflection and may be nested arrays, and each stage ends back
 * at the title through the in-game menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ArtTest {

    /**
     * Recurses into Object arrays and names each leaf by its index path, such as hImgs[2][0]; an
     * empty array passes and a null leaf fails.
     */
    static void assertLoaded(String name, Object images) {
        if (images instanceof Object[]) {
            Object[] array = (Object[]) images;
            for (int idx = 0; idx < array.length; idx++) {
                assertLoaded(name + "[" + idx + "]", array[idx]);
            }
        } else {
            assertNotNull(name, images);
        }
    }

    static void assertLoaded(String... names) throws Exception {
        for (String name : names) {
            assertLoaded(name, Phone.get(name));
        }
    }

    /** The boot loader's images, then each stage's, as its loader leaves them and its actors draw them. */
    @Test
    public void loadersLeaveNoDrawnImageMissing() throws Exception {
        Phone.startToTitle();
        assertLoaded("imageTop", "bottomImage", "hImgs", "pImgs", "mImgs", "bombShotImages", "exImgs", "hitA", "hitB",
                "playerShotImages", "chipImages", "gaugeImage", "digitImages", "messageImages", "titleImage");
        // Only columns 0 to 3 of rows 0 and 1 of the player frames are checked.
        Object[][] player = (Object[][]) Phone.get("big");
        for (int frame = 0; frame < 4; frame++) {
            assertLoaded("big[..][" + frame + "]", new Object[] {player[0][frame], player[1][frame]});
        }
        Phone.set("maxLevel", 6);
        for (int stage = 1; stage <= 6; stage++) {
            Phone.playFromLevelSelect(stage);
            String at = "stage " + stage + " ";
            assertLoaded(at + "expImgs", Phone.get("expImgs"));
            Object[] shots = (Object[]) Phone.get("shotImages");
            for (int idx = 0; idx < shots.length; idx++) {
                // Bullet image 4 (index 3) is fired only by stage 4's boss.
                if (idx != 3 || stage == 4) {
                    assertLoaded(at + "shotImages[" + idx + "]", shots[idx]);
                }
            }
            if (stage != 2) {
                assertLoaded(at + "backImage", Phone.get("backImage"));
            }
            Object[][] enemies = (Object[][]) Phone.get("stageImgs");
            byte[][] frameSet = (byte[][]) Phone.get("frameSet");
            byte[] kinds = (byte[]) Phone.get("actorKindArray");
            byte[] moves = (byte[]) Phone.get("actorMoveKind");
            // Each actor's kind selects row kind - 1 of frameSet, which lists its frame columns;
            // an actor of kind 3 with move kind 5 needs enemies[0][c] and enemies[1][c] for every
            // c in frameSet[2].
            for (int idx = kinds.length - 1; idx >= 0; idx--) {
                // Only the walking, flying and turning movements face an actor left.
                int rows = moves[idx] == 1 || moves[idx] == 3 || moves[idx] == 5 || moves[idx] == 6 ? 2 : 1;
                for (int row = 0; row < rows; row++) {
                    for (byte column : frameSet[kinds[idx] - 1]) {
                        assertLoaded(at + "actor " + idx + " frame [" + row + "][" + column + "]", enemies[row][column]);
                    }
                }
            }
            // Bit 0x20 is the bit PlayTest reads as standing, so the stage must put the player on
            // ground within a second.
            assertTrue(at + "start stands on ground", Phone.waitFor(() -> (Phone.num("playerStateFlags") & 0x20) != 0, 10));
            Phone.menuToTitle();
        }
    }
}
