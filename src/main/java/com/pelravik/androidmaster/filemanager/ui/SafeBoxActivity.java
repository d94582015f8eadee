/*
 * Runs a password-protected file browser over the safe-box folder. The password record is kept
 * encrypted in a file on external storage. onCreate wires every button to one onClick switch and
 * embeds a FileManagerContentView, then showView picks one of three screens: registration,
 * password entry, or browsing. The choice depends on the process-wide flag
 * Constants.IS_SAFEBOX_PASSWORD_PASS and on whether a record exists. The record is the string
 * "password;phone;questionIndex;answer", run through RC4 with rc4key by SavePwd and GetPwd, and
 * every recovery path indexes its fields by position. Browsing always goes through showFile, which
 * fetches a listing from SafeBoxOperator, filters it and hands it to contentView.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.DirTreeHelper;
import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.SafeBoxOperator;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;

/**
 * Serves both as the click listener for every button wired in onCreate and as the item listener of
 * the embedded content view, so all user input arrives through onClick and onItemClick.
 */
public final class SafeBoxActivity extends ChildActivity implements View.OnClickListener,
        FileManagerContentView.FileContentClickListerner {

    private View  preDirectoryBtn;
    private View  topRefreshBtn;
    private Button confirmBtn;
    private Button btn_forget_password;
    private Button getpassword_Reset;
    private Button getpassword_Get;
    private Button question;
    private Button topFilterBtn;
    private EditText passwordEditText;
    /**
     * Holds the filtered list last given to contentView; onItemClick indexes it by adapter
     * position, so it must always be the exact list the view is showing.
     */
    private List<FileItemMethod> fileList;
    private FileManagerContentView contentView;
    private LinearLayout passwordLayout;
    private LinearLayout registLayout;
    private LinearLayout getpasswordLayout;
    private LinearLayout showpasswordlayout;
    private LinearLayout layout;
    /**
     * Set only in showView's not-yet-passed branch, from field 0 of the decrypted record; the
     * confirm button compares typed text against it.
     */
    private String savedPassword;
    private String[] filterArray;
    private String[] Security_question;
    private TextView getpassword_question;
    /** 记录当前的文件筛选方式 */
    private int     s_file_filterMode = 0;
    /**
     * Index into Security_question chosen in the question dialog; it is written as the third field
     * of the record, and the forget-password path reads it back as "0" to "3".
     */
    private int     question_num = 0;
    private EditText password;
    private EditText passwordagain;
    private EditText phoneNum;
    private Button submitBtn;
    private Button login;
    private EditText answer;
    private EditText getpassword_mobile;
    private EditText getpassword_answer;
    private TextView password_text;
    // 当前显示密码场景
    private int     viewMode;
    private final int MODE_FIRST_VERIFICATION_VIEW = 0;
    private final int MODE_VERIFICATION_VIEW       = 1;
    private final int MODE_SAFEBOX_VIEW            = 2;

    /**
     * The same key encrypts in SavePwd and decrypts in GetPwd; changing it makes any existing
     * record decrypt to unreadable text.
     */
    private final String rc4key = "filemaster_security";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager_safebox_activity);

        preDirectoryBtn = findViewById(R.id.FileManager_Top_PreDirectory);
        topFilterBtn = (Button) findViewById(R.id.FileManager_FilterBtn);
        topRefreshBtn = findViewById(R.id.FileManager_Top_RefreshBtn);
        passwordEditText = (EditText) findViewById(R.id.SafeBox_Password_EditText);
        confirmBtn = (Button) findViewById(R.id.SafeBox_Password_ConfirmBtn);
        btn_forget_password = (Button) findViewById(R.id.SafeBox_forget_password);
        password = (EditText) findViewById(R.id.SafeBox_SetPassword_EditText);
        passwordagain = (EditText) findViewById(R.id.SafeBox_SetPasswordAgain_EditText);
        phoneNum = (EditText) findViewById(R.id.SafeBox_PasswordMobile_EditText);
        question = (Button) findViewById(R.id.SafeBox_Password_Question_btn);
        answer = (EditText) findViewById(R.id.SafeBox_answer_EditText);
        submitBtn = (Button) findViewById(R.id.SafeBox_Password_submitbtn);
        getpasswordLayout = (LinearLayout) findViewById(R.id.SafeBox_GetPassword_Layout);
        getpassword_mobile = (EditText) findViewById(R.id.SafeBox_GetPasswordMobile_EditText);
        getpassword_answer = (EditText) findViewById(R.id.SafeBox_getpasswordanswer_EditText);
        getpassword_question = (TextView) findViewById(R.id.SafeBox_Password_Question_text);
        getpassword_Get = (Button) findViewById(R.id.SafeBox_GetPassword_getbtn);
        getpassword_Reset = (Button) findViewById(R.id.SafeBox_GetPassword_Resetbtn);
        showpasswordlayout = (LinearLayout) findViewById(R.id.SafeBox_Password);
        password_text = (TextView) findViewById(R.id.password_text);
        login = (Button) findViewById(R.id.login);

        preDirectoryBtn.setOnClickListener(this);
        topFilterBtn.setOnClickListener(this);
        topRefreshBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        question.setOnClickListener(this);
        getpassword_Get.setOnClickListener(this);
        getpassword_Reset.setOnClickListener(this);
        btn_forget_password.setOnClickListener(this);
        login.setOnClickListener(this);

        passwordLayout = (LinearLayout) findViewById(R.id.SafeBox_Password_Layout);
        registLayout = (LinearLayout) findViewById(R.id.SafeBox_SetPassword_Layout);
        layout = (LinearLayout) findViewById(R.id.FileManager_SafeBoxActivity_Layout);
        // The content view is built before any listener or showView call, because showFile writes
        // into it.
        contentView = new FileManagerContentView(this, 3);
        contentView.setFileContentClickListerner(this);
        // Hides the up button whenever the path is one of the two safe-box roots, so the toolbar
        // cannot navigate above the safe box.
        contentView.setOnStateListener(new FileManagerContentView.OnStateListener() {

            @Override
            public void onCurrentPathChange(final String path) {

                if (!SafeBoxOperator.SAFEBOX_FOLDER.equals(path)
                        && !SafeBoxOperator.SAFEBOX_FOLDER2.equals(path)) {
                    preDirectoryBtn.setVisibility(View.VISIBLE);
                } else {
                    preDirectoryBtn.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Only the view's root widget is attached to layout; its visibility is what showView and
        // onClick toggle to show or hide the browser.
        layout.addView(contentView.getContentView());

        fileList = new ArrayList<FileItemMethod>();

        filterArray = getResources().getStringArray(R.array.filemanager_file_filter_array);
        // Its order must match the indices 0 to 3 stored as the record's question field.
        Security_question = getResources().getStringArray(R.array.filemanager_Security_question);
        // 显示当前的筛选方式
        topFilterBtn.setText(getString(R.string.FileManger_Category_ShowType)
                + filterArray[s_file_filterMode]);
        // Runs last, because the passed branch calls showFile and needs contentView, fileList and
        // filterArray to be ready.
        showView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so SafeBoxOperator.restoreFile is called before the
        // list view is reset to browse mode and redrawn.
        SafeBoxOperator.getInstance().restoreFile(this);
        contentView.dismissOperate();
        contentView.switchBrowserMode();
        contentView.updateAdapter();
    }

    private void showFile(final String path) {
        // The order matters: the raw listing is fetched and filtered first, then the list is
        // installed before the path and the adapter refresh, so the view never draws a stale list.
        fileList = SafeBoxOperator.getInstance().getFileList(path);
        fileList = filterArray(fileList);
        contentView.setDirFile(fileList);
        contentView.setCurrentPath(path);
        contentView.updateAdapter();
    }

    @Override
    public void refresh() {
        // Re-reads the current folder so a changed filter mode or changed disk contents take
        // effect.
        showFile(contentView.getCurrentPath());
    }

    /**
     * 用于筛选当前路径下的文件
     * 
     * @param list
     */
    private List<FileItemMethod> filterArray(final List<FileItemMethod> list) {
        // Mode 0 returns the caller's list itself, not a copy. Modes 1 and 2 build a new list, so
        // with 3 folders and 5 files mode 1 yields 3 items and mode 2 yields 5. Any other mode
        // falls through and yields the empty list.
        final List<FileItemMethod> fileList = new ArrayList<FileItemMethod>();
        switch (s_file_filterMode) {
            case 0:
                return list;
            case 1:
                for (final FileItemMethod item : list) {
                    if (item.isDirectory) {
                        fileList.add(item);
                    }
                }
                return fileList;
            case 2:
                for (final FileItemMethod item : list) {
                    if (!item.isDirectory) {
                        fileList.add(item);
                    }
                }
                return fileList;
        }
        return fileList;
    }

    /**
     * 初始化当前页面
     */
    private void showView() {
        // The flag is static, so once any instance in this process accepts a password, later
        // openings skip straight to the root folder.
        if (Constants.IS_SAFEBOX_PASSWORD_PASS) {
            showFile(SafeBoxOperator.SAFEBOX_FOLDER);
            passwordLayout.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        } else {
            // GetPwd yields an empty string when no record file exists, so a missing file sends
            // the user to registration rather than verification.
            savedPassword = parse(GetPwd());
            if (!TextUtil.isEmpty(savedPassword)) {
                registLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.VISIBLE);
                viewMode = MODE_VERIFICATION_VIEW;
            } else {
                registLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.GONE);
                viewMode = MODE_FIRST_VERIFICATION_VIEW;
            }

            // 500 ms later, on the Timer's own thread, asks for the soft keyboard on the password
            // field; this is scheduled in both registration and verification modes.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    im.showSoftInput(passwordEditText, 0);
                }
            }, 500);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
            final long id) {

        // Position refers to the filtered fileList, so a directory tap descends through showFile
        // while a file tap is handed to SafeBoxOperator to open.
        final FileItemMethod item = fileList.get(position);
        if (item.isDirectory) {
            showFile(item.path);
        } else {
            SafeBoxOperator.getInstance().openFile(this, item);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.FileManager_Top_PreDirectory:
                // Computes the parent of the current path and reloads it with the current filter.
                String path = DirTreeHelper.getPreviousDir(contentView.getCurrentPath());
                showFile(path);
                break;
            case R.id.FileManager_Top_RefreshBtn:
                refresh();
                break;
            case R.id.FileManager_FilterBtn:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog preselects the active mode. Choosing one stores it, reloads through
                // refresh and relabels the button, so the label and the list always agree.
                builder.setSingleChoiceItems(filterArray, s_file_filterMode,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                s_file_filterMode = which;
                                refresh();
                                dialog.dismiss();
                                topFilterBtn.setText(getString(R.string.FileManger_Category_ShowType)
                                        + filterArray[which]);
                            }
                        });
                builder.create().show();
                break;
            case R.id.SafeBox_forget_password:
                // Requires exactly four fields. For example, "1234;555;2;blue" gives question "2",
                // which shows Security_question[2]. An answer or phone number containing ";"
                // yields more than four fields and falls to the toast.
                final String[] getpassword = GetPwd().split(";");
                if (getpassword.length == 4) {
                    final String q = getpassword[2];
                    String str_q2;
                    // Only the strings "0" to "3" set the label; any other value leaves whatever
                    // text the label already had.
                    if (q.equals("0")) {
                        str_q2 = Security_question[0];
                        getpassword_question.setText(str_q2);
                    }
                    if (q.equals("1")) {
                        str_q2 = Security_question[1];
                        getpassword_question.setText(str_q2);
                    }
                    if (q.equals("2")) {
                        str_q2 = Security_question[2];
                        getpassword_question.setText(str_q2);
                    }
                    if (q.equals("3")) {
                        str_q2 = Security_question[3];
                        getpassword_question.setText(str_q2);
                    }
                    passwordLayout.setVisibility(View.GONE);
                    registLayout.setVisibility(View.GONE);
                    layout.setVisibility(View.GONE);
                    getpasswordLayout.setVisibility(View.VISIBLE);
                    showpasswordlayout.setVisibility(View.GONE);
                } else {
                    Toast.makeText(this,
                            getResources().getString(R.string.FileManager_SafeBox_GetPassword_noText),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.SafeBox_Password_ConfirmBtn:
                final String enteredPassword = passwordEditText.getText().toString();

                // An exact, case-sensitive match against field 0 of the record read in showView.
                if (enteredPassword.equals(savedPassword)) {
                    viewMode = MODE_SAFEBOX_VIEW;
                    // Setting the static flag lets later showView calls in this process bypass the
                    // password.
                    Constants.IS_SAFEBOX_PASSWORD_PASS = true;
                    final InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(passwordEditText.getWindowToken(),
                            InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    m.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                    // Always restarts at the primary root folder after unlocking, whatever path
                    // the view held before.
                    showFile(SafeBoxOperator.SAFEBOX_FOLDER);
                    passwordLayout.setVisibility(View.GONE);
                    registLayout.setVisibility(View.GONE);
                    layout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(this,
                            getString(R.string.FileManager_SafeBox_Password_Incorrect),
                            Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.SafeBox_Password_Question_btn:
                final AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                // The dialog preselects the last chosen question, and the chosen text becomes the
                // button label.
                builder1.setSingleChoiceItems(Security_question, question_num,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                question_num = which;
                                dialog.dismiss();
                                question.setText(Security_question[which]);
                            }
                        });
                builder1.create().show();

                break;
            case R.id.SafeBox_Password_submitbtn:
                final String p1 = password.getText().toString();
                final String p2 = passwordagain.getText().toString();
                final String str_phoneNum = phoneNum.getText().toString();
                final String str_answer = answer.getText().toString();

                // Checks run in a fixed order: at least 4 characters, both entries equal, phone
                // non-empty, answer non-empty. Only the first failing check shows a toast.
                if (p1.length() < 4) {
                    Toast.makeText(this,
                            getString(R.string.FileManager_SafeBox_Password_Limit),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (!p1.equals(p2)) {
                        Toast.makeText(this,
                                getString(R.string.FileManager_SafeBox_Password_Inconsistent),
                                Toast.LENGTH_SHORT).show();
                    } else if (str_phoneNum.length() <= 0) {
                        Toast.makeText(this,
                                getString(R.string.FileManger_SafeBox_Mobile_textnull),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (str_answer.length() <= 0) {
                            Toast.makeText(this,
                                    getString(R.string.FileManger_SafeBox_Answer_textnull),
                                    Toast.LENGTH_SHORT).show();

                        } else {
                            // Field order is load-bearing: the recovery cases read [1] as the
                            // phone and [3] as the answer, GetPwd's callers read [0] as the
                            // password, and [2] is the question index.
                            SavePwd(p1 + ";" + str_phoneNum + ";" + question_num + ";" + str_answer);
                            viewMode = MODE_SAFEBOX_VIEW;
                            // Registration unlocks immediately, without asking for the new
                            // password again.
                            Constants.IS_SAFEBOX_PASSWORD_PASS = true;
                            InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            m.hideSoftInputFromWindow(passwordEditText.getWindowToken(),
                                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
                            m.hideSoftInputFromWindow(answer.getWindowToken(), 0);
                            showFile(SafeBoxOperator.SAFEBOX_FOLDER);
                            passwordLayout.setVisibility(View.GONE);
                            registLayout.setVisibility(View.GONE);
                            layout.setVisibility(View.VISIBLE);
                            getpasswordLayout.setVisibility(View.GONE);
                            showpasswordlayout.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case R.id.SafeBox_GetPassword_Resetbtn:
                // Validates the typed phone and answer against fields 1 and 3 of a freshly read
                // record, using exact string equality.
                final String[] savedFields = GetPwd().split(";");
                final String num = getpassword_mobile.getText().toString();
                final String asw = getpassword_answer.getText().toString();

                if (num.length() <= 0) {
                    Toast.makeText(this,
                            getString(R.string.FileManager_SafeBox_GetPassword_Mobile_hint),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (asw.length() <= 0) {
                        Toast.makeText(this,
                                getString(R.string.FileManager_SafeBox_GetPassword_Answer_hint),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (!num.equals(savedFields[1])) {
                            Toast.makeText(this,
                                    getString(R.string.FileManager_SafeBox_GetPassword_falsemobile),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (!asw.equals(savedFields[3])) {
                                Toast.makeText(this,
                                        getString(R.string.FileManager_SafeBox_GetPassword_falseanswer),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // Deletes the key file and its folder, then shows the registration
                                // form so a new record can be written.
                                dele();
                                passwordLayout.setVisibility(View.GONE);
                                registLayout.setVisibility(View.VISIBLE);
                                layout.setVisibility(View.GONE);
                                getpasswordLayout.setVisibility(View.GONE);
                                showpasswordlayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            case R.id.SafeBox_GetPassword_getbtn:
                // Runs the same checks as the reset case; on success it re-reads the record to
                // display field 0 instead of deleting it.
                final String[] savedFields2 = GetPwd().split(";");
                final String num2 = getpassword_mobile.getText().toString();
                final String asw2 = getpassword_answer.getText().toString();

                if (num2.length() <= 0) {
                    Toast.makeText(this,
                            getString(R.string.FileManager_SafeBox_GetPassword_Mobile_hint),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (asw2.length() <= 0) {
                        Toast.makeText(this,
                                getString(R.string.FileManager_SafeBox_GetPassword_Answer_hint),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (!num2.equals(savedFields2[1])) {
                            Toast.makeText(this,
                                    getString(R.string.FileManager_SafeBox_GetPassword_falsemobile),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            if (!asw2.equals(savedFields2[3])) {
                                Toast.makeText(this,
                                        getString(R.string.FileManager_SafeBox_GetPassword_falseanswer),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                password_text.setText(getResources().getString(
                                        R.string.FileManager_you_password)
                                        + GetPwd().split(";")[0]);

                                passwordLayout.setVisibility(View.GONE);
                                registLayout.setVisibility(View.GONE);
                                layout.setVisibility(View.GONE);
                                getpasswordLayout.setVisibility(View.GONE);
                                showpasswordlayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                break;
            case R.id.login:
                // Returns from the password display to the password entry form without changing
                // viewMode or savedPassword.
                passwordLayout.setVisibility(View.VISIBLE);
                registLayout.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
                getpasswordLayout.setVisibility(View.GONE);
                showpasswordlayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Creates the .magickey folder under Util.getSDPath() if needed and writes the encrypted
     * record to its keys file. It returns true only when every step finishes without an exception.
     */
    private boolean SavePwd(final String pwd) {
        boolean success = false;
        try {
            final String pwdpath = Util.getSDPath() + "/.magickey";
            final File destDir = new File(pwdpath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            final File file = new File(pwdpath + "/keys");
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opened with append false, so each save replaces the whole file and only one record
            // ever exists.
            final FileWriter fw = new FileWriter(file, false);
            fw.write(RC4(rc4key, pwd));
            fw.close();
            success = true;
        } catch (final Exception e) {
            success = false;
        }
        return success;

    }

    /**
     * Any exception leaves s as the empty string, so callers cannot tell a missing file from a
     * failed read. Decryption reuses RC4 because the cipher is symmetric.
     */
    private String GetPwd() {
        String s = "";
        try {
            final String pwdpath = Util.getSDPath() + "/.magickey/keys";
            final File file = new File(pwdpath);
            // isFile also rejects a directory at this path, treating it as no record.
            if (!file.isFile()) {
                s = "";
            } else {
                final FileInputStream fis = new FileInputStream(file);
                final String result = streamRead(fis);
                s = RC4(rc4key, result);
            }

        } catch (final Exception e) {
        }
        return s;

    }

    /**
     * Failures, such as a file that cannot be deleted, are swallowed, so the screen still switches
     * to registration afterwards.
     */
    private void dele() {
        try {
            final String pwdpath = Util.getSDPath() + "/.magickey";
            final File destDir = new File(pwdpath);
            if (destDir.exists()) {
                // 目录非空时无法删除，先删除其中的密码文件
                final File keyFile = new File(destDir, "keys");
                if (keyFile.exists()) {
                    keyFile.delete();
                }
                destDir.delete();
            }
        } catch (final Exception e) {
        }
    }

    private String streamRead(final InputStream is) throws IOException {
        // The buffer size comes from available(), one read fills it, and the stream is closed
        // here, so the caller must not reuse it.
        final int buffersize = is.available();
        final byte[] buffer = new byte[buffersize];
        is.read(buffer);
        is.close();
        // Decodes the bytes as UTF-8 before GetPwd passes the text to RC4.
        final String result = EncodingUtils.getString(buffer, "UTF-8");
        return result;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        /* 回退事件处理 */
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is always consumed. In browsing mode it walks up one folder per press and
            // leaves only at a safe-box root; in any other mode it closes the screen at once.
            if (viewMode == MODE_SAFEBOX_VIEW) {

                final String path = contentView.getCurrentPath();
                if (SafeBoxOperator.SAFEBOX_FOLDER.equals(path)
                        || SafeBoxOperator.SAFEBOX_FOLDER2.equals(path)) {
                    // Updates to the content view stop before finishing, so none run after the
                    // screen is gone.
                    contentView.stopUpdate();
                    finish();
                } else {
                    Log.i("TAG", "getPreviousDir=" + path);
                    showFile(DirTreeHelper.getPreviousDir(path));
                }
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /***
     * @param keys 密钥
     * @param encrypt 明文或密文
     * @return 加密或解密后的文本
     */

    static String RC4(final String keys, final String encrypt) {
        // The key must be non-empty, since each slot reads key character i modulo its length; with
        // a 19-character key, slot 20 holds character 1.
        final char[] keyBytes = new char[256];
        final char[] cypherBytes = new char[256];
        int i = 0;

        for (i = 0; i < 256; i++) {
            keyBytes[i] = keys.charAt(i % keys.length());
            cypherBytes[i] = (char) i;
        }
        int jump = 0;
        // Key scheduling: a running index, kept to 0–255 by the mask, swaps entries so the key
        // shuffles the identity permutation built above.
        for (i = 0; i < 256; i++) {
            jump = (jump + cypherBytes[i] + keyBytes[i]) & 0xFF;
            final char tmp = cypherBytes[i];
            cypherBytes[i] = cypherBytes[jump];
            cypherBytes[jump] = tmp;
        }
        i = 0;
        jump = 0;
        String Result = "";
        // Each input character uses the next keystream value. The keystream depends only on the
        // key and the position, so running the output through again with the same key restores the
        // input, which is what GetPwd relies on.
        for (int x = 0; x < encrypt.length(); x++) {
            i = (i + 1) & 0xFF;
            final char tmp = cypherBytes[i];
            jump = (jump + tmp) & 0xFF;
            final char t = (char) ((cypherBytes[jump] + tmp) & 0xFF);

            cypherBytes[i] = cypherBytes[jump];
            cypherBytes[jump] = tmp;
            try {
                Result += new String(new char[] {
                    (char) (encrypt.charAt(x) ^ cypherBytes[t])
                });
            } catch (final Exception e) {
                e.printStackTrace();
            }

        }
        return Result;
    }

    private String parse(final String str) {
        String s = null;
        try {
            // Returns the text before the first ";"; for example "abcd;555;1;x" gives "abcd", and
            // a record with no separator is returned whole. A null argument throws inside the try,
            // so null is returned.
            s = str.split(";")[0];
        } catch (final Exception e) {
        }
        return s;
    }

}
