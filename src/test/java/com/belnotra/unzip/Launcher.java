/*
 * Runs UnzipActivity under Robolectric, both as a manual launcher and as the harness
 * UnzipActivityTest builds on. start packs the given files into a temporary zip under assets/,
 * adds it to the application's AssetManager, fakes the free space of the external storage
 * directory, and drives the activity to visible while a text watcher reports each new screen. run
 * then advances the main looper until a condition holds, and screen sums up logo, tips, button and
 * latest toast in one line.
 */
package com.belnotra.unzip;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动程序：以 Robolectric 为宿主运行 UnzipActivity，-Dassets=目录 中的文件作为 assets，
 * 打印用户看到的界面变化，直到界面关闭或调起安装器。
 * mvn -B -q test -Dtest=Launcher -Dassets=目录
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Map<String, byte[]> assets = new TreeMap<>();
        // A missing folder makes listFiles return null and a subfolder makes readAllBytes throw,
        // so the assets property must name a folder of plain files.
        for (File f : new File(System.getProperty("assets")).listFiles()) {
            assets.put(f.getName(), Files.readAllBytes(f.toPath()));
        }
        File sd = Environment.getExternalStorageDirectory();
        UnzipActivity a = start(assets, sd.getUsableSpace(), System.out::println);
        // Up to ten minutes of real time; peek leaves the started intent queued so it can be read
        // again below.
        run(() -> a.isFinishing() || shadowOf(a).peekNextStartedActivity() != null, 600_000);
        Intent intent = shadowOf(a).peekNextStartedActivity();
        System.out.println(screen(a));
        System.out.println(intent == null ? "界面已关闭" : "调起安装器：" + intent.getData() + " " + intent.getType());
        Files.walk(sd.toPath()).forEach(p -> System.out.println("SD卡：" + sd.toPath().relativize(p)));
    }

    /** 装入 assets，设好SD卡可用空间，启动 UnzipActivity；提示文字或按钮文字每次变化时把界面交给 out */
    static UnzipActivity start(Map<String, byte[]> assets, long freeBytes, Consumer<String> out) throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        UnzipActivity.SD_CARD_PATH = sd.getAbsolutePath();
        // ShadowStatFs counts in blocks of 4096 bytes, so any remainder under one block is
        // dropped; 4096 MB becomes 1048576 blocks.
        int blocks = (int) (freeBytes / 4096);
        ShadowStatFs.registerStats(sd, blocks, blocks, blocks);
        if (!assets.isEmpty()) { // 没有条目的包会让 AssetManager.list 什么都列不出
            File apk = File.createTempFile("assets", ".apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                for (Map.Entry<String, byte[]> e : assets.entrySet()) {
                    zip.putNextEntry(new ZipEntry("assets/" + e.getKey()));
                    zip.write(e.getValue());
                }
            }
            AssetManager am = RuntimeEnvironment.getApplication().getAssets();
            // The temporary package is appended after the existing ones, and true makes the
            // manager drop its caches so the new files get listed.
            ApkAssets[] all = Arrays.copyOf(am.getApkAssets(), am.getApkAssets().length + 1);
            all[all.length - 1] = ApkAssets.loadFromPath(apk.getPath());
            am.setApkAssets(all, true);
        }
        ActivityController<UnzipActivity> controller = Robolectric.buildActivity(UnzipActivity.class).create();
        UnzipActivity a = controller.get();
        TextWatcher watcher = new TextWatcher() {
            String last;

            @Override
            public void afterTextChanged(Editable s) {
                // Both views share this watcher; comparing with the last reported screen drops
                // repeats, such as a text set again to the same value.
                String now = screen(a);
                if (!now.equals(last)) {
                    out.accept(last = now);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        ((TextView) a.findViewById(R.id.tv_tips)).addTextChangedListener(watcher);
        ((TextView) a.findViewById(R.id.btn_install)).addTextChangedListener(watcher);
        // The watcher is attached only after create, so text set during onCreate is never
        // reported; changes from start onward are.
        controller.start().postCreate(null).resume().visible();
        return a;
    }

    /** 运行主线程消息，时钟比真实时间快十倍，直到 done 或超时 */
    static void run(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("超时");
            }
            Thread.sleep(10);
            // Each pass sleeps 10 ms of real time but moves the looper clock 100 ms, which gives
            // the tenfold speed; worker threads still run in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static String screen(UnzipActivity a) {
        TextView button = a.findViewById(R.id.btn_install);
        return "标志" + (shown(a, R.id.rl_logo) ? "显示" : "隐藏")
                + " | 提示：" + ((TextView) a.findViewById(R.id.tv_tips)).getText()
                + " | 按钮：" + (shown(a, R.id.btn_install) ? button.getText() : "隐藏")
                + " | 提示框：" + ShadowToast.getTextOfLatestToast();
    }

    static boolean shown(UnzipActivity a, int id) {
        // INVISIBLE and GONE both count as hidden.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
