/*
 * Lets the user colour a template picture loaded from the SD card, and saves the result as a PNG.
 * onCreate reads the "Path" extra, wires the buttons and starts a background thread that decodes
 * each file in the template folder into a bitmap keyed by file name. The loader hands its map to
 * the main thread through drawLayout.post and the handler. The LOAD message then scales each
 * bitmap to the layout width, builds a TemplateDrawView and sizes the drawing and border layers
 * around it. Quick colour buttons and a picker set the paint colour, and reset discards the board
 * and loads again. The static isAlreadyDraw flag decides whether leaving asks to save first; a
 * successful save and finish both clear it.
 */
package com.garvefen.babypaint;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvefen.customview.ColorPickerDialog;
import com.garvefen.customview.CustomDialog;
import com.garvefen.utils.BabyPainUtils;
import com.garvefen.utils.FileUtil;
import com.garvefen.utils.ImageUtil;
import com.garvefen.utils.SDCardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TemplateDrawActivity extends Activity {

    private TextView   titleTextView;                             /* 标题栏，界面跳转以及相关操作的显示 */
    /**
     * Folder name appended to BabyPainUtils.SD_TEMPLATE_DOWNLOAD to locate the template files; it
     * is set from the "Path" intent extra in onCreate before any load starts.
     */
    private String     pathString   = "";                         /* 模板路径 */
    private Handler    handler;                                   /* 接收加载线程的消息，在主线程中更新界面 */
    private Thread     prepearThread;                             /* 加载模版资源的线程 */
    private TemplateDrawView drawView;                            /* 模板图片画板 */
    /**
     * Static, so one value is shared by every instance; here it is only read and cleared (by a
     * written save and by finish), and it is public so that other code can set it.
     */
    public static boolean isAlreadyDraw = false;                  /* 用户已经作画的标志 */
    private CustomDialog       dialog;                            /* 退出提示框 */
    private List<ImageButton>  colorButtons;                      /* 颜色快捷选择按钮的集合 */

    /**
     * The two what codes only need to differ: ERROR shows a toast, and LOAD builds the board from
     * bitmapMap.
     */
    private final int MESSAGE_FLAG_ERROR = 272;
    private final int MESSAGE_FLAG_LOAD = 273;

    private ImageButton imageButton01, imageButton02, imageButton03,
            imageButton04, imageButton05, imageButton06, imageButton07,
            imageButton08, imageButton09, imageButton10, imageButton11,
            imageButton12,resetBtn; /* 重新开始按钮，重新加载模板 */

    private ImageButton saveBtn;                    /* 保存按钮，保存画板 */
    private ImageButton changeColorBtn;             /* 改颜色按钮，系统色彩盘 */
    private Button backBtn;                           /* 返回按钮，有修改就提示是否保存 */
    private FrameLayout drawLayout;                 /* 作画层 */
    private ImageView borderImageView;              /* 边框层 */
    /**
     * A TreeMap, so the callback walks entries in file-name order and the first usable one fixes
     * the board height. It is filled only on the main thread from a finished loader's map, and
     * reset and finish clear it.
     */
    private Map<String,Bitmap> bitmapMap;           /* 模板图片 */
    private int drawLayoutW;                        /* 作画层宽 */
    private int drawLayoutH;                        /* 作画层高 */
    /**
     * Updated by every colour choice and reapplied to each new drawView, so a board rebuilt by
     * reset keeps the colour chosen before.
     */
    private int currentPaintColor = Color.RED;      /* 当前画笔颜色 */


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_draw_activity);

        pathString = getIntent().getStringExtra("Path");
        // init has to run after setContentView, because it looks up every view the listeners and
        // the callback use.
        init();
        // 图片资源初始化
        bitmapMap = new TreeMap<String ,Bitmap>();
        // 界面更新句柄
        handler = new Handler(getMainLooper(), callback);
        // 建立资源加载线程，并开始启动加载线程
        prepearThread = new Thread(prepearRunnable);
        // The thread starts only after the handler and bitmapMap exist, because the loader posts
        // messages to the handler and its posted runnable fills bitmapMap.
        if(SDCardUtil.existSDcard()){
            prepearThread.start();
        } else{
            Toast.makeText(this, "无法加载，SD卡不存在或已拔出", Toast.LENGTH_SHORT).show();
            // This goes through the overridden finish below, which is safe here because init has
            // already set drawLayout.
            finish();
        }

    }


    /**
     * Looks up the views, registers the twelve quick colour buttons in colorButtons in order,
     * attaches the toolbar and back listeners, and marks the first colour button as selected.
     */
    private void init() {
        // 标题栏显示按钮
        titleTextView = (TextView) findViewById(R.id.toolbar_title);
        // selectColorBtnToChange only walks this list, so a colour button left out of it would
        // never have its highlight cleared.
        colorButtons = new ArrayList<ImageButton>();

        // 颜色快捷选择按钮集
        imageButton01 = (ImageButton) findViewById(R.id.imageBtn01);
        imageButton01.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton01);
        imageButton02 = (ImageButton) findViewById(R.id.imageBtn02);
        imageButton02.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton02);
        imageButton03 = (ImageButton) findViewById(R.id.imageBtn03);
        imageButton03.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton03);
        imageButton04 = (ImageButton) findViewById(R.id.imageBtn04);
        imageButton04.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton04);
        imageButton05 = (ImageButton) findViewById(R.id.imageBtn05);
        imageButton05.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton05);
        imageButton06 = (ImageButton) findViewById(R.id.imageBtn06);
        imageButton06.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton06);
        imageButton07 = (ImageButton) findViewById(R.id.imageBtn07);
        imageButton07.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton07);
        imageButton08 = (ImageButton) findViewById(R.id.imageBtn08);
        imageButton08.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton08);
        imageButton09 = (ImageButton) findViewById(R.id.imageBtn09);
        imageButton09.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton09);
        imageButton10 = (ImageButton) findViewById(R.id.imageBtn10);
        imageButton10.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton10);
        imageButton11 = (ImageButton) findViewById(R.id.imageBtn11);
        imageButton11.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton11);
        imageButton12 = (ImageButton) findViewById(R.id.imageBtn12);
        imageButton12.setOnClickListener(imageButtonClickListener);
        colorButtons.add(imageButton12);

        // 保存、选颜色、清空、返回 4个按钮
        saveBtn = (ImageButton) findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(toolbarBtnOnClickListener);
        changeColorBtn = (ImageButton) findViewById(R.id.color_btn);
        changeColorBtn.setOnClickListener(toolbarBtnOnClickListener);
        resetBtn = (ImageButton) findViewById(R.id.reset_btn);
        resetBtn.setOnClickListener(toolbarBtnOnClickListener);
        backBtn = (Button) findViewById(R.id.toolbar_back_btn);

        // 作画层与边框层
        drawLayout = (FrameLayout) findViewById(R.id.drawLayout);
        borderImageView = (ImageView) findViewById(R.id.border_image_bg);
        // The back button has its own listener rather than the toolbar one, so that leaving always
        // passes the isAlreadyDraw check.
        backBtn.setOnClickListener(backBtnOnClickListener);
        // 默认是第一个颜色按钮被选中
        selectColorBtnToChange(R.id.imageBtn01);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    /**
     * 改变颜色按钮的状态，只允许选中一个，如果已经有被选定的按钮，则取消之前的选定
     * @param btnId
     */
    private void selectColorBtnToChange(int btnId){
        // One pass sets every button: the matching id gets the selected drawable and is disabled,
        // and all others become transparent and are enabled again. With an id that is not in the
        // list, every button ends up cleared.
        for(ImageButton btn : colorButtons){
            if(btn.getId() == btnId){
                btn.setBackgroundResource(R.drawable.color_selected);
                // Disabled so that tapping the colour already chosen does not run the listener
                // again.
                btn.setEnabled(false);
            }else{
                btn.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                btn.setEnabled(true);
            }
        }
    }

    /**
     * 保存图片
     * 1、无sdcard提示保存失败
     * 2、有sdcard检查保存目录是否存在
     * 3、存在则将图片存入该目录下，图片名为本次时间
     * 4、不存在则先创建目录，并保存图片
     */
    private void saveImage() {
        // 模板尚未加载完成时没有画板，保存失败
        if (drawView == null) {
            Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
            return;
        }
        // 获取画板的绘图缓存
        Bitmap bitmap = drawView.getDrawingCache();
        try {
            if (!SDCardUtil.existSDcard()) {
                Toast.makeText(this, "保存失败，SD卡不存在或已拔出", Toast.LENGTH_SHORT).show();
            } else{
                // 该目录是否存在
                File fPath = new File(BabyPainUtils.SD_DRAW_SAVE);
                // mkdirs creates any missing parent folders too, so the first save on a fresh card
                // works.
                if(!fPath.exists())
                    fPath.mkdirs();

                // 文件名称
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                // The name has one-second resolution, so two saves within the same second get the
                // same name and the second one overwrites the first file.
                String fName = sdf.format(new Date(System.currentTimeMillis())) + ".png";
                // The folder constant is joined to the name directly, so it has to end with a path
                // separator.
                String savePath = BabyPainUtils.SD_DRAW_SAVE + fName;  // 文件最终路径

                FileOutputStream fos = new FileOutputStream(new File(savePath));
                if (fos != null) {
                    // PNG is lossless, so Android ignores the quality value 100 for this format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.close();
                }
                Toast.makeText(this, "保存成功  " + savePath, Toast.LENGTH_LONG).show();
                // Only a written picture clears the unsaved flag.
                isAlreadyDraw = false;
            }
        } catch (Exception e) {
            Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    /** 返回/退出--监听 */
    private View.OnClickListener backBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 该模块是否已经作画，是，询问是否保存；否，直接finish
            if (isAlreadyDraw) {
                // With an unsaved drawing, the dialog lets the user save, leave or cancel;
                // otherwise the activity closes at once.
                saveDialog();
            } else{
                finish();
            }
        }
    };

    /**
     * 自定义标题按钮的监听事件
     *
     * 保存：sdcard是否插入，插入保存到sdcard中，没有插入提示存储失败
     * 颜色：弹出颜色选择框，选定后设置画笔颜色
     * 重绘：重新加载模板，清空画布，重新绘制
     */
    private View.OnClickListener toolbarBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // This one listener serves all three toolbar buttons and picks the action by the
            // clicked view's id.
            switch (v.getId()) {
                case R.id.save_btn: // 保存图片
                    saveImage();
                    break;
                case R.id.color_btn: // 选择系统色彩盘
                    // The picker's callback writes to drawView, so it is not offered until a
                    // template has loaded.
                    if (drawView == null)
                        break;
                    // The picker opens on the current colour. Its callback keeps three things in
                    // step: the board's paint, currentPaintColor, and the title text colour.
                    ColorPickerDialog paintColorcpd = new ColorPickerDialog(TemplateDrawActivity.this,
                            R.style.dialog, currentPaintColor, "选择颜色",
                            new ColorPickerDialog.OnColorChangedListener() {
                                @Override
                                public void colorChanged(int color) {
                                    drawView.setPaintColor(color);
                                    currentPaintColor = color;
                                    titleTextView.setTextColor(color);
                                }
                            });
                    paintColorcpd.setCanceledOnTouchOutside(true);
                    paintColorcpd.showDialog(0, 0);
                    break;
                case R.id.reset_btn: // 清除画布、重新线程加载模板
                    // 先判断sdcard是否存在
                    if(SDCardUtil.existSDcard()){
                        // The old view leaves the layout, but the drawView field still refers to
                        // it until the next LOAD replaces it, so colour taps in the meantime go to
                        // that detached view.
                        drawLayout.removeView(drawView);
                        // Cleared before the new thread starts, so that the next LOAD sees only
                        // the entries of the new load.
                        if(bitmapMap != null)
                            bitmapMap.clear();
                        // 重新线程加载模板
                        if(prepearThread != null){
                            // interrupt() only sets the interrupt flag; the runnable never checks
                            // it, so an older load still runs to its end, but its map is dropped.
                            prepearThread.interrupt(); // 使线程中断
                            prepearThread = null;
                        }
                        // The new thread is stored in prepearThread before it starts, so the
                        // loader's identity check accepts only this newest load.
                        prepearThread = new Thread(prepearRunnable);
                        prepearThread.start();
                        // This only asks the runtime to collect; when it happens is up to the VM.
                        System.gc(); // 回收空间
                    } else{
                        Toast.makeText(TemplateDrawActivity.this, "无法重新加载图片,SD卡不存在或已拔出",Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * 底部快捷选择颜色按钮的监听事件，
     */
    private android.view.View.OnClickListener imageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Until a template has loaded there is nothing to take a colour.
            if (drawView == null)
                return;
            // Each case does the same four steps and differs only in the colour resource and the
            // button id: paint, selection, title colour and stored colour.
            switch (v.getId()) {
                case R.id.imageBtn01:
                    int color1 = getResources().getColor(R.color.color1);
                    drawView.setPaintColor(color1);
                    selectColorBtnToChange(R.id.imageBtn01);
                    titleTextView.setTextColor(color1);
                    currentPaintColor = color1;
                    break;
                case R.id.imageBtn02:
                    int color2 = getResources().getColor(R.color.color2);
                    drawView.setPaintColor(color2);
                    selectColorBtnToChange(R.id.imageBtn02);
                    titleTextView.setTextColor(color2);
                    currentPaintColor = color2;
                    break;
                case R.id.imageBtn03:
                    int color3 = getResources().getColor(R.color.color3);
                    drawView.setPaintColor(color3);
                    selectColorBtnToChange(R.id.imageBtn03);
                    titleTextView.setTextColor(color3);
                    currentPaintColor = color3;
                    break;
                case R.id.imageBtn04:
                    int color4 = getResources().getColor(R.color.color4);
                    drawView.setPaintColor(color4);
                    selectColorBtnToChange(R.id.imageBtn04);
                    titleTextView.setTextColor(color4);
                    currentPaintColor = color4;
                    break;
                case R.id.imageBtn05:
                    int color5 = getResources().getColor(R.color.color5);
                    drawView.setPaintColor(color5);
                    selectColorBtnToChange(R.id.imageBtn05);
                    titleTextView.setTextColor(color5);
                    currentPaintColor = color5;
                    break;
                case R.id.imageBtn06:
                    int color6 = getResources().getColor(R.color.color6);
                    drawView.setPaintColor(color6);
                    selectColorBtnToChange(R.id.imageBtn06);
                    titleTextView.setTextColor(color6);
                    currentPaintColor = color6;
                    break;
                case R.id.imageBtn07:
                    int color7 = getResources().getColor(R.color.color7);
                    drawView.setPaintColor(color7);
                    selectColorBtnToChange(R.id.imageBtn07);
                    titleTextView.setTextColor(color7);
                    currentPaintColor = color7;
                    break;
                case R.id.imageBtn08:
                    int color8 = getResources().getColor(R.color.color8);
                    drawView.setPaintColor(color8);
                    selectColorBtnToChange(R.id.imageBtn08);
                    titleTextView.setTextColor(color8);
                    currentPaintColor = color8;
                    break;
                case R.id.imageBtn09:
                    int color9 = getResources().getColor(R.color.color9);
                    drawView.setPaintColor(color9);
                    selectColorBtnToChange(R.id.imageBtn09);
                    titleTextView.setTextColor(color9);
                    currentPaintColor = color9;
                    break;
                case R.id.imageBtn10:
                    int color10 = getResources().getColor(R.color.color10);
                    drawView.setPaintColor(color10);
                    selectColorBtnToChange(R.id.imageBtn10);
                    titleTextView.setTextColor(color10);
                    currentPaintColor = color10;
                    break;
                case R.id.imageBtn11:
                    int color11 = getResources().getColor(R.color.color11);
                    drawView.setPaintColor(color11);
                    selectColorBtnToChange(R.id.imageBtn11);
                    titleTextView.setTextColor(color11);
                    currentPaintColor = color11;
                    break;
                case R.id.imageBtn12:
                    int color12 = getResources().getColor(R.color.color12);
                    drawView.setPaintColor(color12);
                    selectColorBtnToChange(R.id.imageBtn12);
                    titleTextView.setTextColor(color12);
                    currentPaintColor = color12;
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 加载完模板后的回调，在界面上显示加载图像
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The handler uses the main looper, so this callback runs on the UI thread and can
            // touch views and bitmapMap directly.
            switch (msg.what) {
                // One ERROR arrives for each unreadable file, so a folder with several bad files
                // shows several toasts while the rest still load.
                case MESSAGE_FLAG_ERROR:
                    Toast.makeText(TemplateDrawActivity.this, "本地数据损坏，请重新下载", Toast.LENGTH_SHORT).show();
                    break;
                case MESSAGE_FLAG_LOAD:
                    // 确保界面UI绘制完成，才能获取到layout的宽高
                    drawLayoutW = drawLayout.getWidth();
                    drawLayoutH = drawLayout.getHeight();
                    System.out.println("drawLayoutW:" + drawLayoutW + ",drawLayoutH:" + drawLayoutH);

                    // Only the first usable bitmap in name order sets the board height. The others
                    // are scaled to the same width but keep their own heights.
                    int drawViewH = 0; // 模版真实高，等比宽缩放后的高
                    Set<String> keys = bitmapMap.keySet();
                    for(Iterator<String> it = keys.iterator(); it.hasNext();){
                        String key = it.next();
                        if(bitmapMap.get(key) != null){
                            // Each entry is replaced in place by a scaled, mutable copy. A put to
                            // an existing TreeMap key is not a structural change, so the running
                            // iterator is not invalidated.
                            Bitmap zoomBmp = ImageUtil.zoomBitmapAsWidthOrHeight(bitmapMap.get(key),drawLayoutW, 0);
                            // 设置copy属性，使得bitmap可读写
                            Bitmap copyBmp = zoomBmp.copy(zoomBmp.getConfig(),true);
                            bitmapMap.put(key, copyBmp);
                            if(drawViewH == 0) {
                                drawViewH = copyBmp.getHeight();
                            }
                            // The scaled bitmap is freed once its copy exists, because only the
                            // copy is kept in the map.
                            if (!zoomBmp.isRecycled()){
                                zoomBmp.recycle();
                            }
                        }

                    }
                    // drawView is created only once loading has finished, so the color buttons,
                    // the color picker and save check that a load has completed; before that
                    // drawView is still null. A reloaded view keeps the colour chosen before.
                    drawView = new TemplateDrawView(TemplateDrawActivity.this, bitmapMap, drawLayoutW, drawViewH);
                    drawView.setPaintColor(currentPaintColor);
                    // The drawing layer is resized to exactly the board's size and centred. If the
                    // map is empty, drawViewH is 0 and the layer has no height.
                    drawLayout.setLayoutParams(new FrameLayout.LayoutParams(drawLayoutW, drawViewH, Gravity.CENTER));
                    drawLayout.setBackgroundColor(Color.WHITE);
                    drawLayout.addView(drawView);
                    // 准备装饰层
                    borderImageView.setLayoutParams(new FrameLayout.LayoutParams(drawLayoutW + (getResources().getDimensionPixelSize(R.dimen.template_drawlayout_margin)-
                            getResources().getDimensionPixelSize(R.dimen.template_border_margin))*2,
                            (getResources().getDimensionPixelSize(R.dimen.template_drawlayout_margin)-
                            getResources().getDimensionPixelSize(R.dimen.template_border_margin))*2+drawViewH, Gravity.CENTER));
                    borderImageView.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }
    };


    /**
     * 异步线程，去加载模版资源，并且复制一份，在copy的对象上绘制
     */
    private Runnable prepearRunnable = new Runnable() {
        @Override
        public void run() {
            // Each load fills its own map; on the main thread it becomes the shown one, unless a
            // reset has started a newer load meanwhile.
            final Thread loader = Thread.currentThread();
            // Each run fills its own map, which no other thread touches until the main thread
            // copies it over.
            final Map<String,Bitmap> loaded = new TreeMap<String ,Bitmap>();
            // 检查文件路径是否存在
            File sd_path = new File(BabyPainUtils.SD_TEMPLATE_DOWNLOAD+pathString);
            if(sd_path.exists()){
                // listFiles gives no defined order, but the TreeMap sorts the entries by file name
                // anyway.
                File[] templates = sd_path.listFiles();
                // 读取模板文件,并存入Map
                for(int i = 0;i < templates.length;i++){
                    // Subfolders are skipped; only plain files are read as images.
                    if (templates[i].isFile()) {
                        try {
                            // An empty read and an undecodable image are handled alike: an ERROR
                            // message is sent for that file and the loop moves on to the next one.
                            byte[] bytes = FileUtil.readFileByte(templates[i]);
                            if (bytes != null) {
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (bitmap != null)
                                    loaded.put(templates[i].getName(), bitmap);
                                else
                                    handler.obtainMessage(MESSAGE_FLAG_ERROR).sendToTarget();
                            }  else
                                handler.obtainMessage(MESSAGE_FLAG_ERROR).sendToTarget();
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.obtainMessage(MESSAGE_FLAG_ERROR).sendToTarget();
                        }

                    }

                }
                // LOAD is sent even when every file failed, so the callback can run with an empty
                // map, where drawViewH stays 0. It goes through drawLayout.post, which runs once
                // the layout has been laid out, because the callback reads its size.
                drawLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reset replaces prepearThread, so a load that finishes after a newer one
                        // has started sees a different thread here and drops its map.
                        if (loader != prepearThread)
                            return;
                        // This runs on the main thread, after reset has emptied bitmapMap, so the
                        // map holds only this load's bitmaps when LOAD is handled.
                        bitmapMap.putAll(loaded);
                        handler.obtainMessage(MESSAGE_FLAG_LOAD).sendToTarget();
                    }
                });
            }  else {
                // A missing folder sends only ERROR and no LOAD, so no new board is built.
                handler.obtainMessage(MESSAGE_FLAG_ERROR).sendToTarget();
            }
        }
    };


    /* --------------------------------------------------- 退出重置 --------------------------------------------------- */

    /**
     * 保存询问提示框
     */
    private void saveDialog(){
        // A new dialog is made on each call and stored in the field, which the button listeners
        // below read when they dismiss it.
        dialog = new CustomDialog(this, R.style.dialog);
        // 创建自定义对话框的实例，并设置style
        dialog.setIcon(R.drawable.dialog_warning);
        dialog.setTitle("提醒");
        dialog.setMessage("尚未保存，是否保存？");
        dialog.setOkButton("是", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save runs synchronously, so isAlreadyDraw already shows the outcome on the
                // next line: false only if a file was written.
                saveImage();
                dialog.dismiss();
                // A failed save keeps the screen open, so the drawing is not lost.
                if (isAlreadyDraw)
                    return;
                finish();
            }
        });
        // Leaving without saving still clears the flag, because finish resets isAlreadyDraw.
        dialog.setOk1Button("否", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelButton("取消", null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 拦截返回键，已作画时询问是否保存
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 是否按了后退键；是否为按下动作；是否为首次事件（非重复）
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getRepeatCount() == 0)) {

            // Returning false here keeps the first back press away from super, which would
            // otherwise close the activity without asking.
            if (isAlreadyDraw) { // 如果已经编辑，询问是否保存
                saveDialog();
                return false;
            }
        }

        // All other keys, and back with nothing unsaved, get the default handling.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // Also reached from onCreate when there is no SD card; drawLayout is already set by init
        // at that point.
        super.finish();
        drawLayout.removeAllViews();
        if(bitmapMap != null)
            bitmapMap.clear();

        // Because the flag is static, clearing it here keeps an unsaved state from carrying over
        // into the next instance of this screen.
        isAlreadyDraw = false;
        System.gc();
        // Runs after super.finish so that the closing uses this pair of animations instead of the
        // default transition.
        overridePendingTransition(R.anim.activity_left_in_anim, R.anim.activity_right_out_anim);
    }



}
