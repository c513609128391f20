/*
 * An SWT desktop window that lets the user pick an APK file and an output directory, then decodes
 * the APK on a background thread. With the all option, apktool first writes a decoded folder;
 * dex2jar then writes a jar in every case. The window fields (all, jar, apkFile, targetDir) are
 * filled on the UI thread by onStart, read by the worker in decRun, and cleared again on the UI
 * thread once the worker finishes. open must be the first call, because it builds the widgets that
 * every handler uses.
 */
package com.obririo.apkparser;

import brut.apktool.Main;
import brut.common.BrutException;

import com.googlecode.dex2jar.tools.Dex2jarCmd;
import com.obririo.apkparser.util.SWTResourceManager;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class APKDec {

	/**
	 * Static, yet created anew on each createContents call, so only one window per process is
	 * expected.
	 */
	private static Display display;
	protected Shell shlApkdecRelease;
	private Text textApk;
	private Text textTargetDir;
	Button btnStart;
	Button btnAll;
	Button btnJar;
	ProgressBar progressBar;

	/**
	 * Set from the radio buttons in onStart just before the worker starts; the worker reads them
	 * without locking.
	 */
	boolean all = false;
	boolean jar = false;
	String apkFile = null;
	String targetDir = null;

	/**
	 * @wbp.parser.entryPoint
	 */
	public static void main(String[] args) {
		try {
			APKDec window = new APKDec();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the window.
	 */
	public void open() {
		createContents();
		shlApkdecRelease.open();
		shlApkdecRelease.layout();
		// Standard SWT event loop: it blocks until the shell is closed and sleeps whenever no
		// event is pending.
		while (!shlApkdecRelease.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		display = new Display();
		shlApkdecRelease = new Shell(display, SWT.MIN);
		shlApkdecRelease.setImage(SWTResourceManager.getImage(APKDec.class,
				"/com/obririo/apkparser/icon.ico"));
		shlApkdecRelease.setSize(398, 453);
		shlApkdecRelease.setText("ApkDec release-0.1");
		shlApkdecRelease.setLayout(null);

		// Centres the shell on the screen; with a 1920x1080 client area and a 398x453 shell, the
		// location is (761, 313).
		Rectangle shellBounds = this.shlApkdecRelease.getBounds();
		Rectangle clientArea = display.getClientArea();
		this.shlApkdecRelease.setLocation(
				(clientArea.width - shellBounds.width) / 2,
				(clientArea.height - shellBounds.height) / 2);

		btnStart = new Button(shlApkdecRelease, SWT.PUSH);
		btnStart.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onStart();
			}
		});
		btnStart.setImage(SWTResourceManager.getImage(APKDec.class,
				"/com/obririo/apkparser/btn.png"));
		btnStart.setBounds(72, 302, 247, 76);
		btnStart.setCursor(new Cursor(null, SWT.CURSOR_HAND));

		Group grpApk = new Group(shlApkdecRelease, SWT.NONE);
		grpApk.setText("APK\u53CD\u7F16\u8BD1");
		grpApk.setBounds(21, 28, 351, 268);

		textApk = new Text(grpApk, SWT.BORDER);
		// The path boxes are read-only, so they only change through the dialogs or the reset after
		// a run.
		textApk.setEditable(false);
		textApk.setBounds(10, 29, 213, 23);

		Button btnSelectApk = new Button(grpApk, SWT.NONE);
		btnSelectApk.setBounds(229, 22, 108, 33);
		btnSelectApk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ShowFileDialog();
			}
		});
		btnSelectApk.setText("\u9009\u62E9 APK \u6587\u4EF6");

		textTargetDir = new Text(grpApk, SWT.BORDER);
		textTargetDir.setEditable(false);
		textTargetDir.setBounds(10, 73, 213, 23);

		Button btnSelectDir = new Button(grpApk, SWT.NONE);
		btnSelectDir.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ShowDirectoryDialog();
			}
		});
		btnSelectDir.setBounds(229, 66, 108, 33);
		btnSelectDir.setText("\u7F16\u8BD1\u540E\u5B58\u653E\u76EE\u5F55");

		Label lblHelp = new Label(grpApk, SWT.NONE);
		lblHelp.setBounds(10, 124, 327, 116);
		lblHelp.setText("使用帮助\r\n\r\n   1.选择 all 全部编译内容包括jar、xml、及其他资源文件\r\n\r\n   2.选择 jar 只反编译并打成jar包\r\n\r\n   3.反编译后你可以使用jd-gui.exe查看源码\r\n\r\n   android开发者社区：www.devcommunity.example QQ群：100000000");

		btnAll = new Button(grpApk, SWT.RADIO);
		btnAll.setSelection(true);
		btnAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		btnAll.setBounds(122, 102, 39, 16);
		btnAll.setText("all");

		btnJar = new Button(grpApk, SWT.RADIO);
		btnJar.setBounds(184, 102, 39, 16);
		btnJar.setText("jar");

		progressBar = new ProgressBar(grpApk, SWT.INDETERMINATE);
		progressBar.setBounds(87, 246, 170, 17);
		progressBar.setVisible(false);

		Label lblTitle = new Label(shlApkdecRelease, SWT.NONE);
		lblTitle.setBounds(92, 10, 290, 12);
		lblTitle.setText("APKDec\u662F\u4E00\u6B3E\u514D\u8D39\u7684\u7EFF\u8272APK\u53CD\u7F16\u8BD1\u5DE5\u5177 for android");

		Link linkAbout = new Link(shlApkdecRelease, SWT.NONE);
		linkAbout.setBounds(305, 399, 67, 12);
		linkAbout.setText("<a>\u5173\u4E8EAPKDec</a>");
		linkAbout.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				MessageDialog.openInformation(shlApkdecRelease, "关于APKDec",
						"APKDec是一款免费的绿色APK反编译工具 for android\n"+
				        "作者：示例作者\n"+
						"邮箱：author@mail.example\n"+
						"@版权：android开发者社区www.devcommunity.example");
			}
		});
	}
	
	public void onStart(){
		// The values are copied into fields because the worker thread must not touch SWT widgets.
		all = btnAll.getSelection();
		jar = btnJar.getSelection();
		apkFile = textApk.getText();
		// An empty path means no file was chosen yet; this shows a prompt and starts nothing.
		if ("".equals(apkFile)) {
			MessageDialog.openInformation(shlApkdecRelease, "友情提示！",
					"请选择需要反编译的 APK 文件！");
		}else{
			targetDir = textTargetDir.getText();
			if("".equals(targetDir)){
				MessageDialog.openInformation(shlApkdecRelease, "友情提示！",
						"请选择反编译后存放目录！");
			}else{
				progressBar.setVisible(true);
				// Disabling the button stops a second worker from starting while the shared fields
				// are still in use.
				btnStart.setEnabled(false);
				new Thread(decRun).start();
			}
		}
	}
	
	Runnable decRun =new Runnable() {
		public void run() {
			// The full apktool decode runs only when the all radio is selected; the jar step below
			// runs either way.
			if(all){
				try {
					allDec(apkFile,targetDir);
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			try {
				jarDec(apkFile, targetDir);
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			
			// Widget updates must run on the UI thread, so the reset is posted with asyncExec; it
			// clears the paths and fields and re-enables the start button.
			shlApkdecRelease.getDisplay().asyncExec(new Runnable() {
				public void run() {
					textApk.setText("");
					textTargetDir.setText("");
					apkFile = null;
					targetDir = null;
					progressBar.setVisible(false);
					btnStart.setEnabled(true);
				}
			});
		}
	};
	
	/**
	 * Builds a unique output path: for "/in/app.apk" and "/out" it gives "/out/app_" followed by
	 * nanoTime, and a name with no dot is used whole. Each call takes a fresh nanoTime, so the
	 * apktool folder and the jar get different suffixes.
	 */
	public String getApkTargetDir(String apkFile , String targetDir){
		String fileName = new File(apkFile).getName();
		int dot = fileName.lastIndexOf(".");
		return targetDir+ File.separator +
				(dot < 0 ? fileName : fileName.substring(0, dot))+
				"_" + System.nanoTime();
	}

	/**
	 * 反编译所有文件
	 * @param apkFile 需要反编译的APK文件
	 * @param targetDir 反编译后存放的目录
	 */
	public void allDec(String apkFile,String targetDir) {
		try {
			// Runs apktool's decode command with an explicit output directory; a BrutException is
			// only printed, so the jar step still runs after it.
			Main.main(new String[] { "d", "-o", getApkTargetDir(apkFile, targetDir), apkFile });
		} catch (BrutException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 只反编译jar文件
	 * @param apkFile 需要反编译的APK文件
	 * @param targetDir 反编译后存放的目录
	 */
	public void jarDec(String apkFile,String targetDir) {
		// Appends ".jar" to the generated path and passes it to dex2jar's -o option.
		Dex2jarCmd.main(new String[] { "-o",getApkTargetDir(apkFile, targetDir)+".jar", apkFile });
	}

	/**
	 * 选择文件对对话框
	 */
	public void ShowFileDialog() {
		FileDialog fdlg = new FileDialog(shlApkdecRelease);
		// 设置文件对话框的标题
		fdlg.setText("目录选择对话框");
		// 用于过滤显示文件夹下的文件类型
		fdlg.setFilterNames(new String[] { "APK(*.apk)" });
		// 同上
		fdlg.setFilterExtensions(new String[] { "*.apk" });
		// open returns null when the dialog is cancelled, and in that case the current path is
		// left unchanged.
		String file = fdlg.open();
		if (file != null) {
			textApk.setText(file);
		}
	}

	/**
	 * 选择目录对话框
	 */
	public void ShowDirectoryDialog() {
		DirectoryDialog dlg = new DirectoryDialog(shlApkdecRelease);
		dlg.setText("目录选择对话框");
		dlg.setMessage("选择目录：");
		// As with the file dialog, a cancel returns null and keeps the earlier directory.
		String dir = dlg.open();
		if (dir != null) {
			textTargetDir.setText(dir);
		}
	}
}
