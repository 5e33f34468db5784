/*
 * Prepares a game's resources before the game app is installed, then asks the user to install it.
 * Data either comes from one DATA.zip asset that is unzipped straight to external storage, or from
 * DATA_-prefixed parts. The parts are copied out, merged into res.zip and unzipped. In both cases
 * modpak.apk is then copied out and a countdown offers to install it. Worker threads do all file
 * I/O and write the shared progress and fileNO fields, posting message codes that the main-thread
 * handler turns into progress-bar and text updates. A stored is_prepared flag makes later launches
 * skip straight to the install countdown.
 */
package com.belnotra.unzip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belnotra.unzip.utils.FileUtils;
import com.belnotra.unzip.utils.HttpUtils;
import com.belnotra.unzip.utils.LogUtils;
import com.belnotra.unzip.utils.SPUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UnzipActivity extends Activity{
    private static final String TAG = "UnzipActivity";
    /**
     * Asset name of the package to copy; installation later reads it back from DATA_COPY_PATH +
     * apkName.
     */
    public static String apkName = "modpak.apk";
    public static String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();//SD卡路径
    /**
     * Stays null until initView runs; it ends with a separator, so callers append file names
     * directly.
     */
    public String DATA_COPY_PATH;/*Data数据或者apk复制路径*/

    /**
     * Message codes for the handler; only their distinctness matters, since the switch compares
     * them by value.
     */
    private static final int FINISH = 1;
    private static final int UNZIP_DATA = 4;
    private static final int PREPARED_SUCCESS = 5;//准备成功

    private static final int COPY_APK = 7;/*复制安装包*/
    private static final int COPY_DATA = 3;

    private static final int INSTALL_APP = 6;/*安装游戏主程序*/
    private static final int APK_FILE_404 = 8; /*apk包未找到*/

    /**
     * Parallel lists: the name and copy path of each DATA_ part share an index, and their order,
     * taken from the asset listing, is the order the parts are merged in.
     */
    private List<String> mDataFileNames;
    private List<String> mDataFilePaths;

    /**
     * Percentage written by worker threads before each update message; the handler clamps it to
     * 100 for the copy and unzip texts.
     */
    private int progress = 0;
    private TextView tvTips;
    private ProgressBar progressBar;
    private Button btnInstall;
    private RelativeLayout rlLogo;
    /**
     * Countdown seconds before automatic install, decremented once per PREPARED_SUCCESS message.
     */
    private int time = 5;

    public UnzipActivity() {
        mDataFileNames = new ArrayList<>();
        mDataFilePaths = new ArrayList<>();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISH:
                    finish();
                    break;
                case COPY_DATA:
                    if (progress > 100) {
                        progress = 100;
                    }
                    progressBar.setProgress(progress);
                    // fileNO is the 1-based number of the part currently being copied.
                    tvTips.setText("正在拷贝游戏数据包" + fileNO + ",请勿关闭(" + progress + "%)");
                    break;
                case UNZIP_DATA:
                    if (progress > 100) {
                        progress = 100;
                    }
                    progressBar.setProgress(progress);
                    tvTips.setText("正在解压游戏数据包,请勿关闭(" + progress + "%)");
                    break;
                case COPY_APK:
                    progressBar.setProgress(progress);
                    tvTips.setText("正在拷贝游戏主程序,请勿关闭(" + progress + "%)");
                    break;
                // Re-posts itself every second: with time 5 the button shows 4, 3, 2, 1, 0, and
                // the next message, finding time 0, sends INSTALL_APP, about five seconds after
                // the first.
                case PREPARED_SUCCESS:
                    SPUtils.setBooleanData("is_prepared",true);
                    if (time > 0) {
                        time--;
                        btnInstall.setVisibility(View.VISIBLE);
                        tvTips.setText("资源准备完毕，请安装程序");
                        btnInstall.setText("安装游戏主程序" + "(" + time + ")");
                        handler.sendEmptyMessageDelayed(PREPARED_SUCCESS, 1000);
                    } else {
                        handler.sendEmptyMessage(INSTALL_APP);
                    }
                    break;
                case INSTALL_APP: //安装游戏主程序
                    //安装主程序
                    handler.removeMessages(PREPARED_SUCCESS);
                    btnInstall.setText("安装游戏主程序");
                    try {
                        FileUtils.installApp(UnzipActivity.this, DATA_COPY_PATH + apkName);
                    } catch (Exception e) {
                        SPUtils.setBooleanData("is_prepared",false);
                        handler.sendEmptyMessage(APK_FILE_404);
                        e.printStackTrace();
                        LogUtils.e(TAG,"INSTALL_APP:" + e.getMessage());
                    }
                    break;
                case APK_FILE_404:
                    SPUtils.setBooleanData("is_prepared",false);
                    progressBar.setProgress(0);
                    tvTips.setText("游戏资源或者主程序包不存在");
                    // The activity closes itself five seconds after the error text is shown.
                    handler.sendEmptyMessageDelayed(FINISH, 5000);
                    break;
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown and finish messages so none arrive after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Preferences must be ready before the is_prepared read below and before any handler
        // message writes the flag.
        SPUtils.initSharedPreferences(this);
        // initView sets DATA_COPY_PATH, which decompression and every copy step depend on, so it
        // must come first.
        initView();
        /*检查开关文件是否存在，存在就请求接口，不存在就直接显示*/
        if(assetsFileExists("switch")) {
            getLogoSwitch();
        }else{
            rlLogo.setVisibility(View.VISIBLE);
        }
        // A previous run finished, so only the install countdown restarts, with a full bar and no
        // copying.
        if (SPUtils.getBooleanData("is_prepared")) {
            progress = 100;
            progressBar.setProgress(progress);
            handler.sendEmptyMessage(PREPARED_SUCCESS);
            return;
        }
        decompression();
    }

    private void getLogoSwitch() {
        HttpUtils.showSplash(getPackageName(), new HttpUtils.onResponseListener() {
            @Override
            public void onSuccess(String result) {
                show(result);
            }
        });
    }

    /**
     * The listener's thread is not assumed; runOnUiThread keeps the visibility change on the main
     * thread. The result must hold a data member, object or JSON text, whose show_startup parses
     * to 1 for the logo to appear; any other value or a parse error leaves it hidden.
     */
    private void show(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    Object data = jsonObject.get("data");
                    jsonObject = new JSONObject(data.toString());
                    int showStartup = Integer.parseInt(jsonObject.get("show_startup").toString());
                    if (showStartup == 1) {
                        rlLogo.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 解压数据包
     */
    private void decompression() {
        // When the space check fails, the user is told and the activity finishes after three
        // seconds without copying anything.
        boolean isSpace = FileUtils.checkFreeSpace(2048);
        if (!isSpace) {
            Toast.makeText(this, "SD卡资源空间不足，请先释放内存", Toast.LENGTH_LONG).show();
            handler.sendEmptyMessageDelayed(FINISH, 3000);
            return;
        }
        // Starting from an empty array means a failed listing just skips the loop; the null check
        // handles a listing that returns null.
        String[] assetsList = new String[0];
        try {
            AssetManager assetManager = getResources().getAssets();
            assetsList = assetManager.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (assetsList == null) {
            Toast.makeText(this, "数据资源不存在，请联系客服", Toast.LENGTH_LONG).show();
            return;
        }
        int len = assetsList.length;
        for (int i = 0; i < len; i++) {
            String fileName = assetsList[i];
            //查找Assets目录下是否包含DATA.zip文件
            if (TextUtils.equals(fileName, "DATA.zip")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            unZipFromAssets("DATA.zip", SD_CARD_PATH);
                            copyAssetsApkFile(UnzipActivity.this, DATA_COPY_PATH, apkName);
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(APK_FILE_404);
                        }
                    }
                }).start();
                return ;
            }else if(fileName.startsWith("DATA_")){
                /*以DATA_开始命名的文件都是数据包文件*/
                mDataFileNames.add(fileName);
                mDataFilePaths.add(DATA_COPY_PATH + fileName);
            }
        }
        /*拷贝分卷文件到sdcard中，便于合并*/
        if (mDataFileNames.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String name : mDataFileNames) {
                        copyAssetsFile(UnzipActivity.this, DATA_COPY_PATH, name);
                    }
                    if (!mergeFiles(mDataFilePaths.toArray(), DATA_COPY_PATH + "res.zip")) {
                        handler.sendEmptyMessage(APK_FILE_404);
                        return;
                    }
                    handler.sendEmptyMessage(UNZIP_DATA);
                    try {//合并好的文件自动解压到sdcard中
                        unzipFile(DATA_COPY_PATH + "res.zip", SD_CARD_PATH);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(APK_FILE_404);
                        return;
                    }
                    copyAssetsApkFile(UnzipActivity.this, DATA_COPY_PATH, apkName);
                }
            }).start();
        } else {//没有分卷文件的情况下,直接拷贝apk到sdcard中
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copyAssetsApkFile(UnzipActivity.this, DATA_COPY_PATH, apkName);
                }
            }).start();
        }
    }

    /**
     * 将一个asset目录下的文件拷贝到指定的目录下
     *
     * @param context    上下文对象
     * @param path       路径
     * @param fileNameIn 文件名 assets目录下的层级目录
     */
    private void copyAssetsFile(Context context, String path, String fileNameIn) {
        File outFile = new File(path + fileNameIn);
        File file = new File(path);
        if (!file.exists()) {//判断文件夹是否存在
            file.mkdirs();//不存在 即创建改文件夹
        }
        if (outFile.exists()) {
            outFile.delete();
        }
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = context.getAssets().open(fileNameIn);
            int length = inputStream.available();
            fileOutputStream = new FileOutputStream(outFile);
            byte[] b = new byte[1024];
            int len = -1;
            long unCompressedCount = 0;
            while ((len = inputStream.read(b)) != -1) {
                unCompressedCount = unCompressedCount + len;
                // The product is taken as long so large files cannot overflow before the division.
                progress = (int) (unCompressedCount * 100 / length);
                fileOutputStream.write(b, 0, len);
                handler.sendEmptyMessage(COPY_DATA);
            }
            fileOutputStream.flush();

            inputStream.close();
            fileOutputStream.close();

            if (fileNO < mDataFileNames.size()) {
                fileNO++;
            } else {//进入解压模式
                progress = 0;
                handler.sendEmptyMessage(UNZIP_DATA);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解压zip流到指定目录，并按已解压字节数更新进度
     *
     * @param unZipAllCount 用于计算进度的总大小
     * @param zin           zip输入流
     * @param dir           解压的目标路径
     */
    private void unZip(int unZipAllCount, ZipInputStream zin, String dir) throws Exception {
        LogUtils.e(TAG,"unZipAll:" + unZipAllCount);
        FileOutputStream os = null;
        long unCompressedCount = 0;
        ZipEntry ze = null;//每一个压缩文件
        while ((ze = zin.getNextEntry()) != null) {
            String zipEntryName = ze.getName(); //压缩文件名
            if (ze.isDirectory()) {
                // Directory entry names end with a slash, which is removed before resolving the
                // folder.
                String name = zipEntryName.substring(0, zipEntryName.length() - 1);
                File folder = entryFile(dir, name);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            } else {
                Log.e(TAG,dir + File.separator + zipEntryName);
                File file = entryFile(dir, zipEntryName);
                if (!file.exists()) {
                    Log.e(TAG,"Create the file:" + dir + File.separator + zipEntryName);
                    // Parent folders are created here because archives need not contain explicit
                    // directory entries.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                // 获取文件的输出流
                os = new FileOutputStream(file);

                // 读取（字节）字节到缓冲区
                byte[] buffer = new byte[1024];
                int len = -1;
                // 从ZipInputStream中读取字节
                while ((len = zin.read(buffer)) != -1) {
                    unCompressedCount = unCompressedCount + len; // 压缩文件全长的累加
                    LogUtils.e("unZip","unZipCount:" + unZipAllCount);
                    progress = (int) (unCompressedCount * 100 / unZipAllCount);
                    // 字节写入到输出文件
                    os.write(buffer, 0, len);
                    handler.sendEmptyMessage(UNZIP_DATA);
                    os.flush();
                }
                os.close();
            }
        }
        // After the last entry, res.zip is removed; in the DATA.zip path it usually does not
        // exist, hence the existence check.
        zin.close();
        progress = 100;
        File resZip = new File(DATA_COPY_PATH + "res.zip");
        LogUtils.e(TAG,"resFile:" + resZip.exists());
        if (resZip.exists()) {
            resZip.delete();
        }
        Log.i(TAG,"解压完成");
    }

    /**
     * Both paths are made canonical so ".." and links are resolved before comparing. With dir
     * /sdcard, the name "../x" resolves to /x and throws, aborting the unzip. The appended
     * separator stops /sdcardX from passing as a child of /sdcard.
     */
    private File entryFile(String dir, String name) throws IOException {
        String base = new File(dir).getCanonicalPath();
        File file = new File(dir + File.separator + name);
        String target = file.getCanonicalPath();
        if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        return file;
    }

    /**
     * 将安装包拷贝到指定的目录
     *
     * @param context   上下文对象
     * @param path      路径
     * @param apkNameIn 安装包文件名
     */
    private void copyAssetsApkFile(Context context, String path, String apkNameIn) {
        LogUtils.e(TAG,"copyAssetsApkFile");
        File outFile = new File(path + apkNameIn);
        File file = new File(path);
        if (!file.exists()) {//判断文件夹是否存在
            file.mkdirs();//不存在 即创建改文件夹
        }
        if (outFile.exists()) {
            outFile.delete();
        }
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = context.getAssets().open(apkNameIn);
            int length = inputStream.available();
            long unCompressedCount = 0;
            fileOutputStream = new FileOutputStream(outFile);
            byte[] b = new byte[1024];
            int len = -1;
            while ((len = inputStream.read(b)) != -1) {
                unCompressedCount = unCompressedCount + len;
                fileOutputStream.write(b, 0, len);
                progress = (int) (unCompressedCount * 100 / length);
                handler.sendEmptyMessage(COPY_APK);
            }
            fileOutputStream.flush();
            handler.sendEmptyMessage(PREPARED_SUCCESS);
        } catch (FileNotFoundException e) {
            //没有主程序包的情况下,提示后退出
            LogUtils.e(TAG,"FileNotFoundException:" + e.getMessage());
            handler.sendEmptyMessage(APK_FILE_404);
        } catch (Exception e) {
            e.printStackTrace();
            outFile.delete();
            handler.sendEmptyMessage(APK_FILE_404);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 此方法是解压assets目录下的数据包使用
     *
     * @param fileName assets中的数据包名
     * @param path     解压后的存储路径
     * @throws Exception
     */
    private void unZipFromAssets(String fileName, String path) throws Exception {
        // The asset stream's available() becomes the progress total, so the same stream is both
        // measured and unzipped.
        InputStream ins = getAssets().open(fileName);
        ZipInputStream zin = new ZipInputStream(ins);
        unZip(ins.available(), zin, path);
    }

    /**
     * 解压文件
     *
     * @param zipFileString 要解压的zip文件
     * @param outPathString 解压后的存储路径
     */
    public void unzipFile(String zipFileString, String outPathString) throws Exception {
        // The merged file is opened from storage; available() supplies both the logged size and
        // the progress total.
        InputStream ins = new FileInputStream(zipFileString);
        String desc = "开始解压的文件： " + zipFileString + "\n解压的目标路径：" + outPathString + "\n解压的大小:" + ins.available();
        Log.i(TAG,desc);
        ZipInputStream zipInputStream = new ZipInputStream(ins);
        unZip(ins.available(), zipInputStream, outPathString);
    }

    /**
     * 文件合并
     *
     * @param files
     * @param toFile
     * @return
     */
    private boolean mergeFiles(final Object[] files, final String toFile) {
        // Any earlier target is removed first so the append-mode stream below starts from an empty
        // file.
        File target = new File(toFile);
        if(target.exists()){
            target.delete();
        }

        if (files == null || files.length < 1) {
            return false;
        }

        if (TextUtils.isEmpty(toFile)) {
            return false;
        }

        if (files.length == 1) {
            // A single part is simply renamed, so nothing is copied and no temporary file is left
            // to delete.
            return new File((String) files[0]).renameTo(target);
        }


        // All parts are checked before any byte is written, so a missing part never yields a
        // partial merged file.
        File[] f = new File[files.length];
        FileChannel outChannel = null;
        for (int i = 0; i < files.length; i++) {
            f[i] = new File((String) files[i]);
            if (TextUtils.isEmpty((String) files[i]) || !f[i].exists() || !f[i].isFile()) {
                return false;
            }
        }
        try {
            outChannel = new FileOutputStream(target, true).getChannel();
            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(f[i]);
                FileChannel in = fi.getChannel();//得到对应的文件通道
                // Writing at the channel's current size appends each part after the previous one.
                outChannel.transferFrom(in, outChannel.size(), in.size());//连接两个通道，并且从in通道读取，然后写入outChannel通道
                in.close();
            }
            outChannel.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG,"mergeFiles:" + e.getMessage());
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            /*删除临时文件*/
            f[i].delete();
        }
        return true;
    }

    /**
     * 1-based part counter used in the copy text; it is never reset, so it counts one copy pass
     * per activity instance.
     */
    public int fileNO = 1;

    /**
     * 初始化View
     */
    private void initView() {
        rlLogo = findViewById(R.id.rl_logo);
        // Files go under a per-package folder on external storage, so different packages do not
        // overwrite each other's parts.
        DATA_COPY_PATH = SD_CARD_PATH + "/mowanunzip/" + getPackageName() + "/";
        progressBar = findViewById(R.id.progressBar);
        tvTips = findViewById(R.id.tv_tips);
        btnInstall = findViewById(R.id.btn_install);
        this.findViewById(R.id.btn_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap installs at once; INSTALL_APP also cancels the pending countdown.
                handler.sendEmptyMessage(INSTALL_APP);
            }
        });
    }
    /**
     * 检查assets中的文件是否存在
     * @param fileName 文件名，如果有层级关系，则需要加上层级目录
     * @return true-存在 false-不存在
     */
    private boolean assetsFileExists(String fileName){
        boolean bfile = false;
        AssetManager am = this.getAssets();
        try {
            String[] namelist = am.list("");//列出assets内根路径下所有的文件，方便查找文件
            for (int i = 0; i < namelist.length; i++) {
                if (namelist[i].equals(fileName.trim())) {
                    bfile = true;
                    System.out.println(fileName + "文件存在！！！！");
                    break;
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        if(!bfile){
            System.out.println("不存在！");
        }
        return bfile;
    }
}
