/*
 * Checks the dmmf sketch without opening a window. It sets the sketch's key field and calls
 * keyPressed() directly, as Processing would on a key press. The torus t is then driven by calling
 * evolve() and computephi() directly. JUnit creates a new instance for each test method, so every
 * test starts from a freshly constructed sketch and torus.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The sketch's jobs without a window: keys go through keyPressed() as Processing calls it.
 */
class DmmfTest {

  dmmf sketch = new dmmf();
  dmmf.Torus t = sketch.t;

  /**
   * Repeating a key lets a test push a setting against its lower or upper bound.
   */
  void press(char k, int times) {
    for (int i = 0; i < times; i++) {
      sketch.key = k;
      sketch.keyPressed();
    }
  }

  /**
   * Returns the larger magnitude of mu_min and mu_max, so a density that is large and negative
   * also counts.
   */
  double largestDensity() {
    return Math.max(Math.abs(t.mu_min), Math.abs(t.mu_max));
  }

  /**
   * True only if every vertex has a squared norm within 1e-6 of 2, the shape the tests expect from
   * the default torus type 0.
   */
  boolean clifford() {
    for (int n = 0; n < t.N; n++)
      for (int m = 0; m < t.N; m++)
        if (Math.abs(t.vertex[n][m].normsq() - 2) > 1e-6)
          return false;
    return true;
  }

  @Test
  void flowLowersTheLargestDensityAndAdvancesTheTimer() {
    press('N', 8);
    press('r', 1);
    t.evolve();
    double before = largestDensity();
    // The test expects one evolve to advance the timer by Delta / N^4, with Delta = 10^Delta_pow
    // (see the d/D checks below).
    double step = t.Delta / Math.pow(t.N, 4);
    assertEquals(step, t.timer, step * 1e-3);

    for (int i = 0; i < 20; i++) {
      t.evolve();
    }
    t.computephi();
    assertTrue(largestDensity() < 0.95 * before, largestDensity() + " after " + before);
    // The expected 21 steps are the evolve before the loop plus the 20 inside it.
    assertEquals(21 * step, t.timer, step * 0.1);

    float timer = t.timer;
    // Boost_comp starts at 1, and each C press adds 1, so two presses make 3 and one evolve must
    // then advance the timer by 3 steps.
    press('C', 2);
    t.evolve();
    assertEquals(3 * step, t.timer - timer, step * 0.1);
  }

  @Test
  void spacePausesAndResumes() {
    press('N', 8);
    t.evolve();
    // Space toggles a pause, and a paused evolve must leave both the vertex and the timer
    // untouched.
    press(' ', 1);
    double s = t.vertex[3][4].s;
    float timer = t.timer;
    t.evolve();
    assertEquals(s, t.vertex[3][4].s);
    assertEquals(timer, t.timer);

    press(' ', 1);
    t.evolve();
    assertNotEquals(s, t.vertex[3][4].s);
    assertTrue(t.timer > timer);
  }

  @Test
  void restartAndTypesRebuildTheChosenShape() {
    t.evolve();
    assertTrue(clifford());
    // Corrupting a vertex proves that r really rebuilds the shape instead of keeping the old one.
    t.vertex[0][0].s = 5;
    press('r', 1);
    t.evolve();
    assertTrue(clifford());

    press('T', 1);
    t.evolve();
    assertEquals(1, t.torus_type);
    assertFalse(clifford());
    press('t', 1);
    t.evolve();
    assertTrue(clifford());

    // Pressing t at type 0 wraps round to the last type, and T at the last type wraps back to 0.
    press('t', 1);
    assertEquals(t.number_torus_types - 1, t.torus_type);
    press('T', 1);
    assertEquals(0, t.torus_type);
  }

  @Test
  void boundedStepsStayInTheirRanges() {
    // q clamps N at 2 and Q clamps it at 100, and the per-vertex arrays must follow N.
    press('q', 30);
    assertEquals(2, t.N);
    assertEquals(2, t.vertex.length);
    press('Q', 120);
    assertEquals(100, t.N);
    assertEquals(100, t.phi[99].length);
    assertEquals(100, t.vertex3d.length);
    assertEquals(100, t.motionvector[0].length);

    // Noise moves in steps of 0.5 between 0 and 50.
    press('n', 1);
    assertEquals(0, t.noise);
    press('N', 1);
    assertEquals(0.5f, t.noise);
    press('N', 120);
    assertEquals(50, t.noise);
    press('n', 1);
    assertEquals(49.5f, t.noise);

    // Delta_pow is kept between -10 and 2, giving Delta values from 1e-10 to 100.
    press('d', 20);
    assertEquals(-10, t.Delta_pow);
    assertEquals(1e-10, t.Delta, 1e-16);
    press('D', 20);
    assertEquals(2, t.Delta_pow);
    assertEquals(100, t.Delta, 1e-4);

    // The first s takes general_scale from its start value to 46, and repeated presses stop at 2.
    press('s', 1);
    assertEquals(46, t.general_scale);
    press('s', 20);
    assertEquals(2, t.general_scale);
    press('S', 30);
    assertEquals(102, t.general_scale);

    // Boost_comp climbs by 1 up to 30, then jumps to 40; c steps back 40 → 30 → 29, and stops at
    // 1.
    press('C', 29);
    assertEquals(30, t.Boost_comp);
    press('C', 1);
    assertEquals(40, t.Boost_comp);
    press('c', 2);
    assertEquals(29, t.Boost_comp);
    press('c', 40);
    assertEquals(1, t.Boost_comp);
  }

  /**
   * Unpacks the red, green and blue bytes of a packed int colour and allows ±1 for rounding.
   */
  void assertRgb(int r, int g, int b, int c) {
    assertEquals(r, c >> 16 & 0xff, 1);
    assertEquals(g, c >> 8 & 0xff, 1);
    assertEquals(b, c & 0xff, 1);
  }

  @Test
  void coloursFollowTheirThresholds() {
    // Each sample value falls in a different band of the gradient, from black at very small
    // densities up to red.
    assertRgb(0, 0, 0, t.color_gradient(0.0005f));
    assertRgb(128, 128, 128, t.color_gradient(0.25f));
    assertRgb(255, 128, 0, t.color_gradient(0.75f));
    assertRgb(255, 0, 0, t.color_gradient(1.5f));

    assertRgb(0, 0, 0, t.color_gradient_balls(0.05f));
    assertRgb(0, 128, 128, t.color_gradient_balls(1));
    assertRgb(128, 128, 0, t.color_gradient_balls(3));
    assertRgb(255, 0, 0, t.color_gradient_balls(5));
  }
}
