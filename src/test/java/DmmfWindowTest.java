/*
 * Runs the dmmf sketch in a real Processing window, with its sketch path pointed at a temporary
 * directory. Key and mouse events go in through postEvent(). The test then waits for frames by
 * polling frameCount rather than by calling draw() itself. Screenshots are read back from the
 * .tiff files that p writes into that directory. Checks count pixels near a given colour in fixed
 * regions of each screenshot.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * The sketch in a real window (Xvfb in CI): events go through its own queue, frames through
 * the files that p and m save.
 */
class DmmfWindowTest {

  dmmf sketch = new dmmf();
  @TempDir File dir;

  void frames(int n) throws InterruptedException {
    // Polls every 20 ms until n more frames have been drawn, and fails after 120 seconds.
    int end = sketch.frameCount + n;
    long deadline = System.currentTimeMillis() + 120000;
    while (sketch.frameCount < end) {
      assertTrue(System.currentTimeMillis() < deadline, "no frame drawn");
      Thread.sleep(20);
    }
  }

  void post(int action, char k) throws InterruptedException {
    // After queuing the event, waits three frames so it has been handled and a frame drawn with
    // its effect.
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, k, 0));
    frames(3);
  }

  String[] saved(String prefix) {
    String[] names = dir.list((d, name) -> name.startsWith(prefix) && name.endsWith(".tiff"));
    // Sorting the numbered names puts the newest file last, which both shot() and the movie check
    // rely on.
    Arrays.sort(names);
    return names;
  }

  /** Presses p and reads the frame it saves once the file is whole. */
  BufferedImage shot() throws Exception {
    // Counts the existing saves first, so only a file written after this p press is accepted.
    int before = saved("torus-").length;
    post(KeyEvent.PRESS, 'p');
    long deadline = System.currentTimeMillis() + 60000;
    while (true) {
      String[] names = saved("torus-");
      if (names.length > before) {
        File f = new File(dir, names[names.length - 1]);
        // Waits 200 ms and accepts the image only if it decodes and its size has not changed,
        // which rejects a file still being written.
        long size = f.length();
        Thread.sleep(200);
        try {
          BufferedImage img = ImageIO.read(f);
          if (img != null && size > 0 && f.length() == size) {
            return img;
          }
        } catch (java.io.IOException e) {
          // still being written
        }
      }
      assertTrue(System.currentTimeMillis() < deadline, "p saved no frame");
      Thread.sleep(100);
    }
  }

  /** Counts pixels in the rectangle whose colour is near (r, g, b). */
  int count(BufferedImage img, int x0, int y0, int x1, int y1, int r, int g, int b) {
    int n = 0;
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++) {
        int c = img.getRGB(x, y);
        // A pixel matches if each channel is within 89 of the target, loose enough to allow for
        // antialiasing.
        if (Math.abs((c >> 16 & 0xff) - r) < 90 && Math.abs((c >> 8 & 0xff) - g) < 90
            && Math.abs((c & 0xff) - b) < 90)
          n++;
      }
    return n;
  }

  int topLeftText(BufferedImage img) {
    // Counts black pixels in the top-left 250×310 box, where the help and info text is expected to
    // appear.
    return count(img, 0, 0, 250, 310, 0, 0, 0);
  }

  int centre(BufferedImage img, int r, int g, int b) {
    int w = img.getWidth(), h = img.getHeight();
    // Counts matching pixels in the middle half of the image in each direction.
    return count(img, w / 4, h / 4, 3 * w / 4, 3 * h / 4, r, g, b);
  }

  @Test
  void sketchAnswersKeysAndMouseInAWindow() throws Exception {
    // With --sketch-path, every file the sketch saves lands in the temporary directory.
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "dmmf"}, sketch);
    frames(5);

    BufferedImage first = shot();
    int h = first.getHeight();
    // Red pixels in the bottom 40 rows of the left 400 columns are taken as the intro caption.
    assertTrue(count(first, 0, h - 40, 400, h, 255, 0, 0) > 50, "no red intro caption");
    int dark = centre(first, 0, 0, 0);
    assertTrue(dark > 10000, "no torus in the saved frame");
    assertEquals(0, topLeftText(first));

    post(KeyEvent.PRESS, 'h');
    assertTrue(topLeftText(shot()) > 100, "h draws no help");
    post(KeyEvent.PRESS, 'h');
    post(KeyEvent.PRESS, 'i');
    assertTrue(topLeftText(shot()) > 100, "i draws no info");
    post(KeyEvent.PRESS, 'i');

    post(KeyEvent.PRESS, 'f');
    assertTrue(centre(shot(), 0, 0, 0) < dark / 2, "f leaves the fill");
    post(KeyEvent.PRESS, 'f');
    // The first frame has no green in the centre, so any green after b must come from the balls.
    assertEquals(0, centre(first, 0, 255, 0));
    post(KeyEvent.PRESS, 'b');
    assertTrue(centre(shot(), 0, 255, 0) > 100, "b draws no balls");
    post(KeyEvent.PRESS, 'b');

    // The m key is held for ten frames, then released, then thirty more frames are drawn before
    // the movie files are counted.
    post(KeyEvent.PRESS, 'm');
    frames(10);
    post(KeyEvent.RELEASE, 'm');
    frames(30);
    String[] movie = saved("movie-");
    assertTrue(movie.length >= 10, "m saved " + movie.length + " frames");
    // Characters 6 to 14 follow the "movie-" prefix and hold the frame number, so consecutive
    // numbers mean no frame was skipped.
    int from = Integer.parseInt(movie[0].substring(6, 14));
    int to = Integer.parseInt(movie[movie.length - 1].substring(6, 14));
    assertEquals(movie.length - 1, to - from, "m skipped frames");
    frames(10);
    // The count must be unchanged ten frames later, meaning no further movie frames were saved.
    assertEquals(movie.length, saved("movie-").length, "releasing m does not stop it");

    BufferedImage turned = first;
    // Moves the mouse to two heights in turn, and each move must change over 10000 pixels in the
    // central band compared with the shot before it.
    for (int y : new int[] {0, sketch.height / 4}) {
      BufferedImage before = turned;
      sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.MOVE, 0,
          sketch.width / 4, y, PApplet.LEFT, 0));
      frames(40);
      turned = shot();
      int changed = 0;
      for (int x = 0; x < before.getWidth(); x++)
        for (int yy = h / 4; yy < 3 * h / 4; yy++)
          if (turned.getRGB(x, yy) != before.getRGB(x, yy))
            changed++;
      assertTrue(changed > 10000, "the mouse does not turn the view");
    }
    // Stops the draw loop so the sketch does no more work once the test ends.
    sketch.noLoop();
  }
}
