/*
 * Tests run in name order and share one running game: the first test goes from the main menu into
 * play, and the later ones restart it. Each collect call places a pickup of the given type where
 * the player stands by writing the pickup arrays on the game's side through Phone.on. It then
 * waits until the pickup's x reads -1979 before the test checks lives, score, time or the power in
 * force.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The four pickups, collected by walking into them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PickupTest {

    /** Pickups drop at random from popped bubbles; the test drops one at the player's feet and waits until he has it. */
    private static void collect(final int type) {
        Phone.on(() -> {
            // playerPos carries five fraction bits, so shifting by 5 gives whole units, and adding
            // the half width puts the pickup at the player's middle.
            Phone.ints("pickupX")[0] = (Phone.intField("playerPos") >> 5) + Phone.intField("playerHalfWidth");
            // The subtraction binds before the shift, so this is (groundTop - pickupHeight) << 8:
            // the pickup rests on the ground, in 8-bit fixed point.
            Phone.ints("pickupY")[0] = Phone.intField("groundTop") - Phone.intField("pickupHeight") << 8;
            Phone.ints("pickupType")[0] = type;
            Phone.ints("pickupTimer")[0] = 5000;
            return null;
        });
        Phone.await("the pickup", () -> Phone.ints("pickupX")[0] == -1979);
    }

    private static void set(final String name, final int value) {
        Phone.on(() -> {
            Phone.setField(name, Integer.valueOf(value));
            return null;
        });
    }

    @Test
    public void a_extraLifeGivesALifeUpToFiveAnd100Points() {
        Phone.mainMenu();
        Phone.play();
        collect(0);
        assertEquals(4, Phone.value("lives"));
        assertEquals(100, Phone.value("score"));
        set("lives", 5);
        collect(0);
        assertEquals(5, Phone.value("lives"));
        assertEquals(200, Phone.value("score"));
    }

    @Test
    public void b_timeGives15SecondsUpToTheLimit() {
        Phone.restart();
        set("timeLeft", 10000);
        collect(1);
        final int time = Phone.value("timeLeft");
        // 10000 + 15000 = 25000, less whatever ran down while the pickup was being collected,
        // hence the range up to 25000.
        assertTrue("15 s more: " + time, time > 24000 && time <= 25000);
        set("timeLeft", 50000);
        collect(1);
        final int full = Phone.value("timeLeft");
        // 50000 + 15000 would be 65000, so the result is capped at 60000.
        assertTrue("no more than the level's 60 s: " + full, full > 59000 && full <= 60000);
    }

    @Test
    public void c_slowMotionMovesTheBubblesAtAThirdOfTheirSpeed() {
        Phone.restart();
        collect(2);
        assertEquals(2, Phone.value("powerType"));
        // One Phone.on call reads time, position and velocity together, so all three come from the
        // same moment.
        final int[] before = Phone.on(() -> new int[] {Phone.intField("timeLeft"), Phone.ints("enemyX")[0], Phone.ints("enemyVelX")[0]});
        Phone.sleep(200);
        final int[] after = Phone.on(() -> new int[] {Phone.intField("timeLeft"), Phone.ints("enemyX")[0]});
        // Every 40 ms step takes 40 ms off the time.
        final int steps = (before[0] - after[0]) / 40;
        assertTrue(steps > 0);
        // Each step moves the bubble by a third of its velocity, rounded down by integer division;
        // a velocity of 300 gives 100 per step.
        assertEquals(steps * (before[2] / 3), after[1] - before[1]);
    }

    @Test
    public void d_tripleShotPopsUpToThreeBubblesWithOneShot() {
        Phone.restart();
        collect(3);
        assertEquals(3, Phone.value("powerType"));
        final int score = Phone.value("score");
        Phone.fire();
        assertEquals(3, Phone.value("popsLeft"));
        Phone.await("the shot's end", () -> Phone.intField("shotX") == -1979);
        // The bubble of type 2 and both its halves: 20 + 30 + 30 points.
        assertEquals(score + 80, Phone.value("score"));
        // Four bubbles are left after the three pops.
        assertEquals(4, (int) Phone.on(Phone::bubbles));
    }
}
