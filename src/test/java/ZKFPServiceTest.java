import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Runs the program as a user does: a child java process whose output is read line by line.
@Timeout(60)
class ZKFPServiceTest {
    @TempDir
    Path dir;
    Process process;
    BufferedReader out;
    PrintStream in;

    void start(String fingers, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Dzkfp.fingers=" + fingers, "-cp", System.getProperty("java.class.path"), "ZKFPService"));
        command.addAll(List.of(args));
        // The working directory is the temporary folder, so the relative "fingers" and "out.jpg"
        // resolve inside it and each test starts empty.
        process = new ProcessBuilder(command).directory(dir.toFile()).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        in = new PrintStream(process.getOutputStream(), true);
    }

    // Reads lines until one holds the text, and returns that line.
    String expect(String text) throws Exception {
        // readLine blocks until the child prints; the 60-second class timeout bounds a wait for
        // text that never comes, and end of stream ends in the AssertionError.
        for (String line; (line = out.readLine()) != null; ) {
            if (line.contains(text)) return line;
        }
        throw new AssertionError("no line with " + text);
    }

    // Puts a finger on the stand-in sensor: a finished image, made from the seed, moved into the folder.
    void press(int seed) throws Exception {
        // The same seed gives the same pixels, so two press(1) calls yield identical templates
        // that match, while seed 2 gives unrelated noise below the 90 percent match score.
        Random random = new Random(seed);
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) image.setRGB(x, y, random.nextInt());
        }
        // The image is written beside the folder and then moved in, so the sensor does not pick it
        // up while it is still being written.
        File made = dir.resolve("finger.png").toFile();
        ImageIO.write(image, "png", made);
        Files.move(made.toPath(), dir.resolve("fingers/finger.png"));
    }

    void openSensor() throws Exception {
        Files.createDirectory(dir.resolve("fingers"));
        start("fingers", "opendevice", "out.jpg");
        expect("Device opened successfully");
    }

    @AfterEach
    void stop() {
        if (process != null) process.destroyForcibly();
    }

    @Test
    void opendeviceSavesEachCaptureAsJpeg() throws Exception {
        openSensor();
        press(1);
        assertTrue(expect("Fingerprint saved").contains("\"out.jpg\""));
        BufferedImage saved = ImageIO.read(dir.resolve("out.jpg").toFile());
        // The sensor scales every finger to 300 by 400, so the 60 by 80 pressed image comes back
        // at the sensor's size.
        assertEquals(300, saved.getWidth());
        assertEquals(400, saved.getHeight());
    }

    @Test
    void opendeviceWithoutSensor() throws Exception {
        start("missing", "opendevice");
        assertEquals("{ \"error\": \"No devices connected\" }", out.readLine());
    }

    @Test
    void commandsWithoutOpenSensorPrintTheirErrors() throws Exception {
        // Each case starts a fresh process with no sensor folder, and the empty array means no
        // arguments at all; index i pairs a case with its expected text.
        String[][] cases = {{}, {"bogus"}, {"closedevice"}, {"ENROLL"}};
        String[] expected = {"No command provided", "Invalid command", "Device is already closed", "Device not opened"};
        for (int i = 0; i < cases.length; i++) {
            start("missing", cases[i]);
            assertTrue(out.readLine().contains(expected[i]));
            // The program must exit by itself after printing the error.
            assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void closedeviceFromInputEndsTheProgram() throws Exception {
        openSensor();
        // The mixed case checks that typed commands are not case-sensitive.
        in.println("CloseDevice");
        expect("Device closed");
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    @Test
    void exitEndsTheProgram() throws Exception {
        openSensor();
        in.println("exit");
        assertTrue(process.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    @Test
    void enrollCountsOnlyMatchingPresses() throws Exception {
        openSensor();
        in.println("enroll");
        expect("Place the finger 3 times");
        // Trace: press 1 leaves 2, press 2 fails to match the first and is refused without
        // counting, press 1 leaves 1, and the third accepted press registers fid 1.
        press(1);
        expect("Presses left: 2");
        press(2);
        expect("Please press the same finger");
        press(1);
        expect("Presses left: 1");
        press(1);
        assertEquals("{ \"status\": \"Finger registered\", \"fid\": 1 }", expect("Finger registered"));
    }
}
