/*
 * Checks UnzipActivity end to end through Launcher: each test packs assets, starts the activity,
 * runs the main looper until something visible happens, then inspects files under the SD-card
 * path, tips, button, toasts, the is_prepared preference and started intents. Every reported
 * screen is kept in screens, so progress messages that later vanish can still be asserted.
 */
package com.belnotra.unzip;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnotra.unzip.utils.SPUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnzipActivityTest {
    private static final long ENOUGH = 4096L << 20;
    private static final byte[] APK = {'P', 'K', 3, 4};
    private final List<String> screens = new ArrayList<>();

    @Test
    public void screenOpensWithItsViews() throws Exception {
        UnzipActivity a = start(ENOUGH);
        ProgressBar bar = a.findViewById(R.id.progressBar);
        assertEquals(100, bar.getMax());
        assertFalse(bar.isIndeterminate());
        assertTrue(a.findViewById(R.id.tv_tips) instanceof TextView);
        assertFalse(Launcher.shown(a, R.id.btn_install));
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
        assertEquals(UnzipActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void logoFollowsTheSwitch() throws Exception {
        assertTrue(Launcher.shown(start(ENOUGH), R.id.rl_logo));
        String[] show = {"1"};
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/splash", exchange -> {
            // The answer carries show[0] only when the query is exactly
            // package=com.belnotra.unzip, so the logo appearing for "1" also proves the request
            // names the package in this form.
            String n = "package=com.belnotra.unzip".equals(exchange.getRequestURI().getQuery()) ? show[0] : "0";
            byte[] body = ("{\"data\":{\"show_startup\":" + n + "}}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port; the property is JVM-wide, so it stays set
        // for tests that run later in the same JVM.
        System.setProperty("splash.url", "http://localhost:" + server.getAddress().getPort() + "/splash");
        UnzipActivity a = start(ENOUGH, "switch", new byte[0], "modpak.apk", APK);
        run(() -> Launcher.shown(a, R.id.rl_logo));
        // A switch of 0, a JSON empty string and, after stop, no server at all must each leave the
        // logo hidden once preparation ends.
        show[0] = "0";
        assertFalse(logoAfterPreparing());
        show[0] = "\"\"";
        assertFalse(logoAfterPreparing());
        server.stop(0);
        assertFalse(logoAfterPreparing());
    }

    private boolean logoAfterPreparing() throws Exception {
        UnzipActivity a = start(ENOUGH, "switch", new byte[0], "modpak.apk", APK);
        run(() -> Launcher.shown(a, R.id.btn_install));
        // Waits in real time and then drains the looper so a late switch answer has had its chance
        // to show the logo before it is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return Launcher.shown(a, R.id.rl_logo);
    }

    @Test
    public void tooLittleSpaceStopsBeforeUnpacking() throws Exception {
        UnzipActivity a = start(2047L << 20, "DATA.zip", zip("b.txt", "乙"), "modpak.apk", APK);
        // Checked before any run call, so the toast must appear while the activity is created and
        // started; 2047 MB counts as too little here.
        assertEquals("SD卡资源空间不足，请先释放内存", ShadowToast.getTextOfLatestToast());
        run(a::isFinishing);
        assertFalse(sd("b.txt").exists());
        assertFalse(copied("modpak.apk").exists());
    }

    @Test
    public void dataZipUnpacksUnderSdCard() throws Exception {
        byte[] noise = noise();
        // Half of a noise archive is truncated and must fail just like a missing package.
        assertNotInstalled(start(ENOUGH, "DATA.zip", Arrays.copyOf(noise, noise.length / 2), "modpak.apk", APK));
        // An entry named e/ with no text is a directory entry and must come out as a directory.
        UnzipActivity a = start(ENOUGH, "DATA.zip", zip("e/", "", "d/a.txt", "甲", "b.txt", "乙"), "modpak.apk", APK);
        run(() -> Launcher.shown(a, R.id.btn_install));
        assertTrue(sd("e").isDirectory());
        assertEquals("甲", read(sd("d/a.txt")));
        assertEquals("乙", read(sd("b.txt")));
        assertTrue(screens.toString().contains("正在解压游戏数据包,请勿关闭("));
    }

    private static void assertNotInstalled(UnzipActivity a) throws Exception {
        run(a::isFinishing);
        assertEquals("游戏资源或者主程序包不存在", tips(a));
        assertFalse(copied("modpak.apk").exists());
        assertFalse(SPUtils.getBooleanData("is_prepared"));
    }

    @Test
    public void entryOutsideSdCardIsRefused() throws Exception {
        // ../evil.txt would land in the parent of the SD-card directory; once a.txt appears the
        // test waits 300 ms more and expects nothing there.
        start(ENOUGH, "DATA.zip", zip("a.txt", "甲", "../evil.txt", "坏"), "modpak.apk", APK);
        run(() -> sd("a.txt").exists());
        Thread.sleep(300);
        assertFalse(new File(sd("").getParentFile(), "evil.txt").exists());
    }

    @Test
    public void splitVolumesAreJoinedAndUnpacked() throws Exception {
        byte[] noise = noise();
        int third = noise.length / 3;
        // Two thirds of a noise archive, joined, still lack its end, so the split case must fail
        // the same way.
        assertNotInstalled(start(ENOUGH, "DATA_1", Arrays.copyOf(noise, third),
                "DATA_2", Arrays.copyOfRange(noise, third, 2 * third), "modpak.apk", APK));
        byte[] whole = zip("v/c.txt", "丙丙丙");
        int half = whole.length / 2;
        // Halves of one valid zip form an archive only when joined as DATA_1 then DATA_2;
        // afterwards neither the joined res.zip nor the volumes may stay in the copy folder under
        // mowanunzip/com.belnotra.unzip.
        UnzipActivity a = start(ENOUGH, "DATA_1", Arrays.copyOf(whole, half),
                "DATA_2", Arrays.copyOfRange(whole, half, whole.length), "modpak.apk", APK);
        run(() -> Launcher.shown(a, R.id.btn_install));
        assertEquals("丙丙丙", read(sd("v/c.txt")));
        assertFalse(copied("res.zip").exists());
        assertFalse(copied("DATA_1").exists());
        assertFalse(copied("DATA_2").exists());
        assertTrue(screens.toString().contains("正在拷贝游戏数据包"));
    }

    @Test
    public void gameApkIsCopiedAndCountsDown() throws Exception {
        byte[] apk = new byte[5000];
        new Random(1).nextBytes(apk);
        UnzipActivity a = start(ENOUGH, "modpak.apk", apk);
        run(() -> Launcher.shown(a, R.id.btn_install));
        assertArrayEquals(apk, Files.readAllBytes(copied("modpak.apk").toPath()));
        assertTrue(screens.toString().contains("正在拷贝游戏主程序,请勿关闭("));
        // Read on the screen where run stopped, the moment the button first shows, when its count
        // reads 4.
        assertTrue(Launcher.screen(a).contains("资源准备完毕，请安装程序 | 按钮：安装游戏主程序(4)"));
        assertTrue(SPUtils.getBooleanData("is_prepared"));
    }

    @Test
    public void installerStartsAfterCountdownOrOnClick() throws Exception {
        UnzipActivity a = start(ENOUGH, "modpak.apk", APK);
        run(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertInstaller(shadowOf(a).getNextStartedActivity());
        // b has no assets but starts after a set is_prepared and left its copied package, and must
        // still offer the button.
        UnzipActivity b = start(ENOUGH);
        run(() -> Launcher.shown(b, R.id.btn_install));
        b.findViewById(R.id.btn_install).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertInstaller(shadowOf(b).getNextStartedActivity());
    }

    private static void assertInstaller(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(copied("modpak.apk")), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void missingGameApkShowsNotFoundAndFinishes() throws Exception {
        assertNotInstalled(start(ENOUGH));
        // With is_prepared set but no package copied in this test, the activity must still show
        // not found, finish and start no installer.
        SPUtils.setBooleanData("is_prepared", true);
        UnzipActivity b = start(ENOUGH);
        assertNotInstalled(b);
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void preparedStartSkipsUnpacking() throws Exception {
        UnzipActivity a = start(ENOUGH, "DATA.zip", zip("b.txt", "乙"), "modpak.apk", APK);
        // getNextStartedActivity consumes the intent while waiting; b.txt is then deleted, and a
        // second start without assets must reach the installer without b.txt coming back.
        run(() -> shadowOf(a).getNextStartedActivity() != null);
        assertTrue(sd("b.txt").delete());
        UnzipActivity b = start(ENOUGH);
        run(() -> shadowOf(b).peekNextStartedActivity() != null);
        assertFalse(sd("b.txt").exists());
    }

    /**
     * Arguments alternate name and bytes; TreeMap sorts the names, and a repeated name keeps the
     * last bytes.
     */
    private UnzipActivity start(long freeBytes, Object... namesAndBytes) throws Exception {
        Map<String, byte[]> assets = new TreeMap<>();
        for (int i = 0; i < namesAndBytes.length; i += 2) {
            assets.put((String) namesAndBytes[i], (byte[]) namesAndBytes[i + 1]);
        }
        return Launcher.start(assets, freeBytes, screens::add);
    }

    private static void run(BooleanSupplier done) throws InterruptedException {
        // 20 s of real time, which at tenfold speed is up to roughly 200 s of looper time.
        Launcher.run(done, 20_000);
    }

    /**
     * Arguments alternate entry name and text, written as UTF-8; a name ending in / gives a
     * directory entry.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** 压不小的数据包，截短后解压必然出错 */
    private static byte[] noise() throws IOException {
        // 40000 random bits in base 36 give about 7700 characters that stay several kilobytes
        // after deflating, so cutting the archive in half or thirds always loses its end; seed 1
        // keeps the bytes the same every run.
        return zip("n.txt", new BigInteger(40000, new Random(1)).toString(36));
    }

    private static File sd(String path) {
        return new File(UnzipActivity.SD_CARD_PATH, path);
    }

    private static File copied(String name) {
        return sd("mowanunzip/com.belnotra.unzip/" + name);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static String tips(UnzipActivity a) {
        return ((TextView) a.findViewById(R.id.tv_tips)).getText().toString();
    }
}
