/*
 * Drives a fingerprint sensor through the FingerprintSensorEx library and reports each step as a
 * JSON-style line on standard output. main runs the first argument as a command, then keeps
 * reading commands from standard input while a device handle is open. openDevice opens the first
 * sensor, creates the template DB, reads the image size and starts WorkThread. WorkThread polls
 * for a capture every 500 ms, writes the image to a JPEG and, while an enrolment started by enroll
 * is active, passes the template to register. The thread and the command loop share the static
 * handles, buffers and enrolment counters, and mbStop tells the thread to stop.
 */
import com.zkteco.biometric.FingerprintSensorErrorCode;
import com.zkteco.biometric.FingerprintSensorEx;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

public class ZKFPService {
    /**
     * Set in openDevice from the sensor parameters; they size imgbuf and the saved JPEG.
     */
    private static int fpWidth = 0, fpHeight = 0; // Initialize to 0
    /**
     * Receives the template merged from three presses; DBMerge writes its actual length into
     * cbRegTemp.
     */
    private static byte[] lastRegTemp = new byte[2048];
    private static int cbRegTemp = 0;
    private static boolean bRegister = false;
    private static boolean bIdentify = true;
    /**
     * Id given to the next finger added to the DB; reset to 1 on each open.
     */
    private static int iFid = 1;
    /**
     * Number of presses accepted in the current enrolment, from 0 to 3, and also the next free
     * slot in regTemplates.
     */
    private static int enroll_idx = 0;
    /**
     * One gray byte per pixel, allocated in openDevice; stays null until then.
     */
    private static byte[] imgbuf = null;
    private static byte[] template = new byte[2048];
    /**
     * One-element array so AcquireFingerprint can write back the template's actual length.
     */
    private static int[] templateLen = new int[1];
    // The templates of the presses counted so far in an enrolment.
    private static byte[][] regTemplates = new byte[3][2048];
    /**
     * Volatile so the capture thread sees a stop request made by the command thread.
     */
    private static volatile boolean mbStop = true;

    /**
     * Zero means not open; the command loop in main runs only while mhDevice is nonzero.
     */
    private static long mhDevice = 0;
    private static long mhDB = 0;
    private static WorkThread workThread = null;
    private static String fingerprintFilename = "fingerprint.jpg";

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("{ \"error\": \"No command provided\" }");
            return;
        }

        String command = args[0].toLowerCase();
        // Every capture overwrites this same file.
        if (args.length > 1) fingerprintFilename = args[1];
        runCommand(command);

        // While the sensor is open, later commands come one per line on standard input.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Ends at end of input or once the handle drops to zero, so if the first command does not
        // open the device, no further commands are read.
        while (mhDevice != 0 && (line = in.readLine()) != null) {
            runCommand(line.trim().toLowerCase());
        }
    }

    private static void runCommand(String command) {
        switch (command) {
            case "opendevice":
                openDevice();
                break;
            case "closedevice":
                closeDevice();
                break;
            case "enroll":
                enroll();
                break;
            case "exit":
                System.exit(0);
            default:
                System.out.println("{ \"error\": \"Invalid command\" }");
        }
    }

    private static void openDevice() {
        if (mhDevice != 0) {
            System.out.println("{ \"status\": \"Device already opened\" }");
            return;
        }

        // Initialize the static variables BEFORE calling Init()
        cbRegTemp = 0;
        bRegister = false;
        bIdentify = false;
        iFid = 1;
        enroll_idx = 0;

        if (FingerprintSensorEx.Init() != FingerprintSensorErrorCode.ZKFP_ERR_OK) {
            System.out.println("{ \"error\": \"Failed to initialize sensor\" }");
            return;
        }

        if (FingerprintSensorEx.GetDeviceCount() <= 0) {
            System.out.println("{ \"error\": \"No devices connected\" }");
            // Releases whatever was acquired so far, including the library itself.
            FreeSensor();
            return;
        }

        mhDevice = FingerprintSensorEx.OpenDevice(0);
        if (mhDevice == 0) {
            System.out.println("{ \"error\": \"Failed to open device\" }");
            FreeSensor();
            return;
        }

        mhDB = FingerprintSensorEx.DBInit();
        if (mhDB == 0) {
            System.out.println("{ \"error\": \"Failed to initialize DB\" }");
            FreeSensor();
            return;
        }

        // Get device parameters
        byte[] params = new byte[4];
        int[] paramLen = new int[1];
        paramLen[0] = 4;
        FingerprintSensorEx.GetParameters(mhDevice, 1, params, paramLen);
        fpWidth = byteArrayToInt(params);

        paramLen[0] = 4;
        FingerprintSensorEx.GetParameters(mhDevice, 2, params, paramLen);
        fpHeight = byteArrayToInt(params);

        // Must exist before the thread starts, since AcquireFingerprint fills it.
        imgbuf = new byte[fpWidth * fpHeight];

        // Cleared before start, or the thread's loop would exit at once.
        mbStop = false;
        workThread = new WorkThread();
        workThread.start();

        System.out.println("{ \"status\": \"Device opened successfully\" }");
    }

    private static void closeDevice() {
        if (mhDevice == 0) {
            System.out.println("{ \"status\": \"Device is already closed\" }");
            return;
        }

        // Joins without a timeout here, so FreeSensor then finds workThread null and skips its own
        // join.
        mbStop = true;

        // **Detener el hilo antes de cerrar el dispositivo**
        if (workThread != null) {
            workThread.interrupt(); // Interrumpe el hilo para forzar su cierre
            try {
                workThread.join(); // Espera a que el hilo termine
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            workThread = null; // Elimina la referencia al hilo
        }

        FreeSensor(); // Cierra el dispositivo correctamente

        System.out.println("{ \"status\": \"Device closed\" }");
    }


    private static void enroll() {
        if (mhDevice == 0) {
            System.out.println("{ \"error\": \"Device not opened\" }");
            return;
        }
        // A repeated enroll during an active enrolment is ignored, so the presses already counted
        // are kept.
        if (!bRegister) {
            enroll_idx = 0;
            bRegister = true;
            System.out.println("{ \"status\": \"Place the finger 3 times\" }");
        }
    }


    // Counts a press of the finger being enrolled; after the third, its merged template joins the DB.
    private static void register() {
        // Each press must match the one before it, so that all three come from the same finger.
        if (enroll_idx > 0 && FingerprintSensorEx.DBMatch(mhDB, regTemplates[enroll_idx - 1], template) <= 0) {
            System.out.println("{ \"error\": \"Please press the same finger\" }");
            return;
        }
        // Copies only templateLen bytes; the rest of the slot keeps whatever it held before.
        System.arraycopy(template, 0, regTemplates[enroll_idx], 0, templateLen[0]);
        enroll_idx++;
        // For example, after the second press enroll_idx is 2 and the output is "Presses left: 1".
        if (enroll_idx < 3) {
            System.out.println("{ \"status\": \"Presses left: " + (3 - enroll_idx) + "\" }");
            return;
        }

        // Cleared before merging, so a failed merge or add still ends the enrolment and a new
        // enroll command is needed.
        bRegister = false;
        // Starts at the buffer capacity of 2048; DBMerge writes the merged length back.
        int[] regLen = {lastRegTemp.length};
        int ret = FingerprintSensorEx.DBMerge(mhDB, regTemplates[0], regTemplates[1], regTemplates[2], lastRegTemp, regLen);
        cbRegTemp = regLen[0];
        // DBAdd is tried only after a successful merge, so ret carries either failure into one
        // error message.
        if (ret == FingerprintSensorErrorCode.ZKFP_ERR_OK) ret = FingerprintSensorEx.DBAdd(mhDB, iFid, lastRegTemp);
        if (ret != FingerprintSensorErrorCode.ZKFP_ERR_OK) {
            System.out.println("{ \"error\": \"Failed to register the finger\" }");
            return;
        }
        // Post-increment prints the id just used, so a failed registration does not consume an id.
        System.out.println("{ \"status\": \"Finger registered\", \"fid\": " + iFid++ + " }");
    }

    /**
     * Waits at most one second for the thread, then frees the DB before closing the device;
     * zeroing both handles ends the command loop in main.
     */
    private static void FreeSensor() {
        mbStop = true;

        if (workThread != null) {
            workThread.interrupt();
            try {
                workThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            workThread = null;
        }

        if (mhDB != 0) {
            FingerprintSensorEx.DBFree(mhDB);
            mhDB = 0;
        }

        if (mhDevice != 0) {
            FingerprintSensorEx.CloseDevice(mhDevice);
            mhDevice = 0;
        }

        FingerprintSensorEx.Terminate();
    }

    private static class WorkThread extends Thread {
        @Override
        public void run() {
            while (!mbStop) {
                // Catches an interrupt that arrives while the thread is not sleeping; the catch
                // around sleep handles one that arrives during the wait.
                if (Thread.currentThread().isInterrupted()) {
                    System.out.println("\ud83d\uded1 Hilo de captura detenido.");
                    return; // Salir si el hilo fue interrumpido
                }

                // Restores the capacity before each capture, because the previous call overwrote
                // it with the actual length.
                templateLen[0] = 2048;
                if (FingerprintSensorEx.AcquireFingerprint(mhDevice, imgbuf, template, templateLen) == FingerprintSensorErrorCode.ZKFP_ERR_OK) {
                    try {
                        saveAsJpg(imgbuf, fpWidth, fpHeight, fingerprintFilename);
                        System.out.println("{ \"status\": \"Fingerprint saved\", \"file\": \"" + fingerprintFilename + "\" }");
                    } catch (IOException e) {
                        System.out.println("{ \"error\": \"Failed to save fingerprint\" }");
                    }
                    // Runs on this thread, so an enrolment advances only as captures succeed.
                    if (bRegister) register();
                }

                try {
                    Thread.sleep(500); // Esperar 500ms antes de la siguiente captura
                } catch (InterruptedException e) {
                    System.out.println("\ud83d\uded1 Captura interrumpida, deteniendo hilo.");
                    return;
                }
            }
            System.out.println("\ud83d\uded1 WorkThread finalizado correctamente.");
        }
    }


    /**
     * Masks each signed byte into 0 to 255, so byte -1 becomes 255 (white); setPixels needs width
     * times height values, which matches the size of imgbuf.
     */
    private static void saveAsJpg(byte[] pixels, int width, int height, String fileName) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = image.getRaster();
        int[] values = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            values[i] = pixels[i] & 0xFF;
        }
        raster.setPixels(0, 0, width, height, values);
        ImageIO.write(image, "jpg", new File(fileName));
    }

    /**
     * Little-endian: bytes {0x20, 0x01, 0, 0} give 0x0120, which is 288; each mask drops the sign
     * extension from shifting a negative byte.
     */
    private static int byteArrayToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) | ((bytes[1] << 8) & 0xFF00) | ((bytes[2] << 16) & 0xFF0000) | ((bytes[3] << 24) & 0xFF000000);
    }
}
