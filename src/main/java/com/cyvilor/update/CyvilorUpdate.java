/*
 * Checks an update server for a newer launcher APK and resource set, then downloads, resumes and
 * unpacks them. The order of calls is CheckDownload, CreateDownloadA, CreateDownloadB, then
 * RunDownload, followed by CertifyApkInstall and ApkReinstall. CheckDownload fills the New* and
 * Old* fields. CreateDownloadA leaves the resource listing in ResArray, which CreateDownloadB
 * turns into two files in ResFolder: cyvilor_update.info lists the APK and each resource, and
 * cyvilor_update.step holds resume counters. RunDownload replays those files. It sends each file
 * through FileDownloadByMergingPacket, which may batch several files, and then through
 * FileDownloads, which streams them and hands gzip payloads to a background thread. The static
 * *Request methods post work to a Handler through the instance kept in Me.
 */
package com.cyvilor.update;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFuntion;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Each construction stores itself in the static Me, so the static *Request entry points always act
 * on the most recently built instance.
 */
public class CyvilorUpdate {
	public Activity MyActivity;
	
	private static CyvilorUpdate Me;
	
	/**
	 * GetHomeDomain builds the request host from this value and either SubdomainPhy or
	 * SubdomainForDownload.
	 */
	private String Bodydomain;
	/**
	 * Sent as the subdomain query parameter and used as the prefix of APK file names, so it must
	 * keep its value between the download of an APK and its install.
	 */
	private String SubdomainLog;
	private String SubdomainPhy;
	/**
	 * Starts equal to SubdomainLog and is replaced by the first field of the server's subject
	 * reply, which moves later requests to that host when SubdomainPhy is empty.
	 */
	private String SubdomainForDownload;
	private String Service;
	
	private String ApkFolder;
	private String ResFolder;
	
	private String MyApkPackage;
	private String MyApkVersion;

	/**
	 * App data directory with a trailing slash, which holds the cyvilor_update.sync marker.
	 * ApkFolder and ResFolder are joined to file names directly, so they must end with a separator
	 * too.
	 */
	private String SyncFolder;
	/**
	 * False when the sync marker is absent. Cached files of the right size are then downloaded
	 * again instead of being trusted.
	 */
	private boolean SyncExists;
	
	private String NewApkVersion;
	private int NewApkSize;
	private int NewApkHash;
	private String NewSubjectName;
	/**
	 * -1 until CheckDownload parses the server reply.
	 */
	private int NewResVersion;
	
	/**
	 * Resource names from the previous info file. Stays null when no usable info file exists, so
	 * CreateDownloadB then deletes nothing.
	 */
	private String[] OldResNames;
	private String OldSubjectName;
	private int OldResVersion;

	/**
	 * Created in the constructor, so the runnables below run on the constructing thread's Looper.
	 */
	private Handler UpdateHandler;
	private Runnable FileDownloadRunnable;
	private Runnable FileDeleteRunnable;
	private Runnable ApkReinstallRunnable;
	
	/**
	 * A string of two-letter codes decoded by ParseProcessID. It is saved in the step file so that
	 * a resumed run gets the same CD, SZ and MP flags.
	 */
	public String UpdateProcessID;
	/**
	 * CD selects the route through per-file URLs. SZ sends compress=2 instead of 0. MP turns on
	 * batching of several files into one request.
	 */
	private boolean IsUpdateProcess_CD;
	private boolean IsUpdateProcess_SZ;
	private boolean IsUpdateProcess_MP;
	/**
	 * Byte limit of a merged batch, from 1 to 10 MiB.
	 */
	private int UpdateProcess_MP_Value;
	/**
	 * The pending batch: names joined by '|', their sizes, and the running byte total. All three
	 * are cleared together after a flush that ends without UNKNOWN_ERROR.
	 */
	private String UpdateProcess_MP_FileNames;
	private Vector<Integer> UpdateProcess_MP_FileSizes;
	private int UpdateProcess_MP_FileSizeSum;
	/**
	 * True only when the latest Certify* call actually completed a download. RunDownload moves its
	 * resume point only on this flag.
	 */
	private boolean UpdateProcess_IsFlushed;
	
	private boolean UpdateProcess_IsLastError;
	/**
	 * -9999 means that no exit code was set. -3 and -4 are set by CheckDownload for closed and
	 * passed replies.
	 */
	private int UpdateProcess_LastSendedExitCode;
	private String UpdateProcess_LastSendedExitParam;
	private boolean UpdateProcess_IsPassedSubdomain;
	
	/**
	 * Polled between reads in FileDownloads. DoSleep pauses the transfer and keeps the timeout
	 * refreshed; DoBreak ends it with USERBREAK, which also stops RunDownload's loop.
	 */
	public boolean DoSleep;
	public boolean DoBreak;

	/**
	 * Splits a string whose first character is the delimiter and returns the fields between
	 * successive delimiters. Any text after the last delimiter is dropped. Examples: "|a||b|"
	 * gives ["a", "", "b"], and "|a|b" gives only ["a"]. An empty string throws from charAt(0),
	 * which GetResponseStrings relies on to return null.
	 */
	public String[] ParseDivisionString(String unit) {
		int count = 0;
		char Division = unit.charAt(0);
		for(int i = 1; i < unit.length(); i++) if(unit.charAt(i) == Division) count++;
		String[] ResultArray = new String[count];
		int endi = 0;
		for(int i = 0; i < count; i++) {
			int begini = endi + 1;
			// A delimiter is always found here, because count only counted delimiters after index
			// 0.
			for(endi = begini; unit.charAt(endi) != Division; endi++);
			ResultArray[i] = unit.substring(begini, endi);
		}
		return ResultArray;
	}
	
	public int GetResCount() {
		return ResCount;
	}

	public int GetResSize() {
		return ResSize;
	}

	public boolean GetIsFirstRun() {
		return IsFirstRun;
	}
	
	public boolean IsLastError() {
		return UpdateProcess_IsLastError;
	}
	
	public int LastSendedExitCode() {
		return UpdateProcess_LastSendedExitCode;
	}
	
	public String LastSendedExitParam() {
		return UpdateProcess_LastSendedExitParam;
	}
	
	public String GetHomeDomain() {
		return (SubdomainPhy.length() > 0 ? SubdomainPhy : SubdomainForDownload) + "." + Bodydomain;
	}
	
	public String GetSubjectName() {
		return NewSubjectName.length() > 0 ? NewSubjectName : "baseEmpirewar";
	}
	
	public CyvilorUpdate(Activity MainActivity, String bodydomain, String subdomain, String service, String apkfolder, String resfolder) {
		Me = this;
		
		MyActivity = MainActivity;
		
		MyApkPackage = ""; try { MyApkPackage = MyActivity.getPackageManager().getPackageInfo(MyActivity.getPackageName(), 0).packageName; } catch(Exception e) { }
		MyApkVersion = ""; try { MyApkVersion = MyActivity.getPackageManager().getPackageInfo(MyActivity.getPackageName(), 0).versionName; } catch(Exception e) { }
		NewApkVersion = ""; NewApkSize = 0; NewApkHash = 0; NewSubjectName = ""; NewResVersion = -1; OldResNames = null; OldSubjectName = ""; OldResVersion = -1;
		
		NativeFuntion.AddLog("CyvilorUpdate.CyvilorUpdate() MyApkPackage=" + MyApkPackage + ", MyApkVersion=" + MyApkVersion);
		
		Bodydomain = bodydomain;
		// "log|phy" sets SubdomainLog to log and SubdomainPhy to phy. A plain "log" leaves
		// SubdomainPhy empty, so the download host uses the log subdomain.
		String[] Subdomains = ParseDivisionString("|" + subdomain + "|"); SubdomainLog = Subdomains[0]; SubdomainPhy = 1 < Subdomains.length ? Subdomains[1] : ""; SubdomainForDownload = Subdomains[0];
		Service = service;
		
		ApkFolder = apkfolder;
		ResFolder = resfolder;
		
		SyncFolder = MainActivity.getApplicationInfo().dataDir + "/";
		SyncExists = true;
		
		// The no-argument Handler binds to the current thread's Looper, so the constructor must
		// run on a thread that has one.
		UpdateHandler = new Handler();
		FileDownloadRunnable = new Runnable() {
			public void run() {
				String _subjectname = "";
				String _filename = "";
				String _filesize = "";
				// DownloadInfo has the form "|subject|file|size|" with any first character as the
				// delimiter. The three fields are read character by character, and a size that is
				// not numeric throws inside the posted runnable.
				char Division = DownloadInfo.charAt(0);
				int i = 0;
				for(i += 1; DownloadInfo.charAt(i) != Division; i++) { _subjectname += DownloadInfo.charAt(i); }
				for(i += 1; DownloadInfo.charAt(i) != Division; i++) { _filename += DownloadInfo.charAt(i); }
				for(i += 1; DownloadInfo.charAt(i) != Division; i++) { _filesize += DownloadInfo.charAt(i); }
				FileDownload(_subjectname, _filename, Integer.parseInt(_filesize), IsApk, DoProgress);
			}
		};
		FileDeleteRunnable = new Runnable() { public void run() { FileDelete(FileName, IsApk); } };
		ApkReinstallRunnable = new Runnable() { public void run() { ApkReinstall(PkgNameSet); } };
		
		UpdateProcessID = "";
		IsUpdateProcess_CD = false;
		IsUpdateProcess_SZ = false;
		IsUpdateProcess_MP = false;
		UpdateProcess_MP_Value = 0;
		UpdateProcess_MP_FileNames = "";
		UpdateProcess_MP_FileSizes = new Vector<Integer>();
		UpdateProcess_MP_FileSizeSum = 0;
		UpdateProcess_IsFlushed = false;
		
		UpdateProcess_IsLastError = false;
		UpdateProcess_LastSendedExitCode = -9999;
		UpdateProcess_LastSendedExitParam = "";
		UpdateProcess_IsPassedSubdomain = false;
		
		DoSleep = false;
		DoBreak = false;
		
		// 512 KiB receive buffer shared by GetResponseStrings and FileDownloads. Calls that
		// overlap on different threads would overwrite each other's data.
		RecvBuffer = new byte[1024 * 1024 / 2];
		ResArray = null;
		// -1 marks that CreateDownloadA has not run yet.
		ResCount = -1;
		ResSize = -1;

		IsFirstRun = false;
		
		DoBreakThread = false;
		DecompressThread = null;
		DecompressSync = new Object();
		DecompressFileName = new Vector<String>();
	}
	
	private byte[] RecvBuffer;
	private String[] ResArray;
	private int ResCount;
	private int ResSize;
	private boolean IsFirstRun;
	
	/**
	 * Returns true when the caller should go on to CreateDownloadA and RunDownload. It also
	 * returns true on network or parse errors, with IsLastError set, and when a step file from an
	 * interrupted run exists. It returns false when everything is current, or when a closed or
	 * passed reply points to another app and sets the exit code.
	 */
	public boolean CheckDownload() {
		File ApkFolderObject = new File(ApkFolder);
		if(!ApkFolderObject.exists()) ApkFolderObject.mkdirs();
		File ResFolderObject = new File(ResFolder);
		if(!ResFolderObject.exists()) ResFolderObject.mkdirs();
		File BootFile = new File(ApkFolder + MyApkPackage + ".boot");
		// A missing boot marker means a first run. Both markers are written, so SyncExists is true
		// afterwards.
		if(!BootFile.exists()) {
			WriteNullFile(ApkFolder + MyApkPackage + ".boot");
			WriteNullFile(SyncFolder + "cyvilor_update.sync");
			IsFirstRun = true;
		}
		// If the app data was cleared but the boot marker in ApkFolder survived, the sync marker
		// is gone. In that case the step file is discarded and cached files are verified again by
		// download.
		SyncExists = (new File(SyncFolder + "cyvilor_update.sync")).exists();

		CyvilorUpdateView.SetLauncherVersion(MyApkVersion);
		
		int InfoCount = 0; String[] InfoArray = null;
		NativeFuntion.AddLog("CyvilorUpdate.CheckDownload() Checking cyvilor_update.step");
		File StepFile = new File(ResFolder + "cyvilor_update.step");
		// Resuming is allowed only while the sync marker still exists.
		if(StepFile.exists()) {
			if(SyncExists) {
				return true;
			} else {
				StepFile.delete();
			}
		} 

		NativeFuntion.AddLog("CyvilorUpdate.CheckDownload() Entered");
		// Loops only when a {passed} reply redirects to a new subdomain and service. Every other
		// reply leaves through return or break.
		while(true) {
			String urlheader = "http://" + GetHomeDomain() + "/update/";
			InfoArray = GetResponseStringsWithRetry(urlheader + "get_subjects.aspx?subdomain=" + SubdomainLog + "&service=" + Service + "&dovalidtest=1");
			// A reply whose first field does not start with '{' is subject info. Brace-prefixed
			// tokens are control replies.
			if(InfoArray == null || InfoArray[0].length() == 0) {
				NativeFuntion.AddLog("CyvilorUpdate.CheckDownload() Error(InfoArray == null)");
				UpdateProcess_IsLastError = true;
				return true; 
			} else if(InfoArray[0].charAt(0) != '{') {
				// Subject info received
			} else if(InfoArray[0].startsWith("{closed}")) {
				// Field 1 is a package name. If that app is installed, the exit parameter is the
				// package; otherwise it is field 2.
				if(IsApkInstalled(InfoArray[1])) { // -4
					UpdateProcess_LastSendedExitCode = -4;
					UpdateProcess_LastSendedExitParam = InfoArray[1];
				} else { // -3
					UpdateProcess_LastSendedExitCode = -3;
					UpdateProcess_LastSendedExitParam = InfoArray[2];
				}
				return false;
			} else if(InfoArray[0].startsWith("{passed}")) { // -4
				if(IsApkInstalled(InfoArray[1])) {
					UpdateProcess_LastSendedExitCode = -4;
					UpdateProcess_LastSendedExitParam = InfoArray[1];
				} else {
					UpdateProcess_IsPassedSubdomain = true;
					String[] Subdomains = ParseDivisionString("|" + InfoArray[2] + "|"); SubdomainLog = Subdomains[0]; SubdomainPhy = 1 < Subdomains.length ? Subdomains[1] : ""; SubdomainForDownload = Subdomains[0];
					Service = InfoArray[3];
					NativeFuntion.AddLog("CyvilorUpdate.CheckDownload() Recall");
					continue;
				}
				return false;
			}	else {
				NativeFuntion.AddLog("CyvilorUpdate.CheckDownload() Error(Unknown Symbol : " + InfoArray[0] + ")");
				UpdateProcess_IsLastError = true;
				return true; 
			}
			// Only a subject-info reply reaches this break.
			break;
		}
		
		// Layout of a subject reply: [0] download subdomain, [1] "version<size:hash>", [2] subject
		// count, [3] "subject<resversion>", then an optional process ID at index count+3. For
		// example, "1.2<1000:77>" yields version "1.2", size 1000 and hash 77.
		SubdomainForDownload = InfoArray[0];
		
		NewApkVersion = ParseUnitName(InfoArray[1]);
		NewApkSize = Integer.valueOf(ParseUnitParam(InfoArray[1], 0));
		NewApkHash = Integer.valueOf(ParseUnitParam(InfoArray[1], 1));
		NewSubjectName = ParseUnitName(InfoArray[3]);
		NewResVersion = Integer.valueOf(ParseUnitParam(InfoArray[3], 0));

		String apkfilename = SubdomainLog + "_" + NewApkVersion + ".apk";
		String apkfilepath = ApkFolder + apkfilename;
		File apkfile = new File(apkfilepath);
		// A downloaded APK counts as present only when its length equals the advertised size. The
		// hash is stored but not compared.
		boolean IsExistNewApk = apkfile.exists() && NewApkSize == apkfile.length();

		CyvilorUpdateView.SetLauncherVersion(MyApkVersion.compareTo(NewApkVersion) == 0 && !UpdateProcess_IsPassedSubdomain ?
			MyApkVersion : 
			MyApkVersion + " to " + NewApkVersion + (UpdateProcess_IsPassedSubdomain ? "(Passed)" : "")
		);

		// With a SubjectLength of 1, the process ID is read from index 4 when the reply is that
		// long.
		int SubjectLength = Integer.valueOf(InfoArray[2]);
		if(SubjectLength + 3 < InfoArray.length) {
			ParseProcessID(InfoArray[SubjectLength + 3]);
		}
		
		OldSubjectName = ""; OldResVersion = -1;
		try {
			File CyvilorUpdateInfoFile = new File(ResFolder + "cyvilor_update.info");
			// The info file holds: int 0, APK version, APK size, APK hash, subject, resource
			// version, count, then count entries of name, size and hash. Ints are 4 bytes
			// little-endian and strings are length-prefixed.
			if(InfoArray.length > 0 && SyncExists && CyvilorUpdateInfoFile.exists()) {
				FileInputStream CyvilorUpdateInputInfo = new FileInputStream(CyvilorUpdateInfoFile);
				// Skips the leading zero and the version string, then the size and hash, to reach
				// the subject name.
				CyvilorUpdateInputInfo.skip(4);
				CyvilorUpdateInputInfo.skip(ReadIntegerField(CyvilorUpdateInputInfo));
				CyvilorUpdateInputInfo.skip(4);
				CyvilorUpdateInputInfo.skip(4);
				OldSubjectName = ReadStringField(CyvilorUpdateInputInfo);
				OldResVersion = ReadIntegerField(CyvilorUpdateInputInfo);
				// The set is up to date when the launcher already has the new version (and no pass
				// occurred) or the new APK is already downloaded, and the subject name and
				// resource version also match.
				if(((MyApkVersion.compareTo(NewApkVersion) == 0 && !UpdateProcess_IsPassedSubdomain) || IsExistNewApk) && 
					OldSubjectName.compareTo(NewSubjectName) == 0 && OldResVersion == NewResVersion) {
					CyvilorUpdateInputInfo.close();
					return false;
				}
				// Only when an update is needed are the old names collected, so that
				// CreateDownloadB can remove files the new listing drops.
				InfoCount = ReadIntegerField(CyvilorUpdateInputInfo);
				OldResNames = new String[InfoCount];
				for(int i = 0; i < InfoCount; i++) {
					OldResNames[i] = ReadStringField(CyvilorUpdateInputInfo);
					CyvilorUpdateInputInfo.skip(4);
					CyvilorUpdateInputInfo.skip(4);
				}
				CyvilorUpdateInputInfo.close();
			}
		} catch(Exception e) {
			NativeFuntion.AddLog("CyvilorUpdate.CheckDownload() Exception=" + e.getMessage());
			return true; // an unreadable info file is downloaded anew, not taken as up to date
		}
		
		return true;
	}

	/**
	 * Returns false, doing nothing, when a step file exists, because RunDownload resumes from the
	 * saved info. Also returns false when the listing request fails, with IsLastError set.
	 */
	public boolean CreateDownloadA() {
		NativeFuntion.AddLog("CyvilorUpdate.CreateDownloadA() Checking cyvilor_update.step");
		File StepFile = new File(ResFolder + "cyvilor_update.step");
		if(StepFile.exists()) return false;
		
		NativeFuntion.AddLog("CyvilorUpdate.CreateDownloadA() Entered");
		String urlheader = "http://" + GetHomeDomain() + "/update/";
		ResArray = GetResponseStringsWithRetry(urlheader + "res_listing.aspx?subject=" + NewSubjectName + "&version=" + NewResVersion);
		if(ResArray == null) { NativeFuntion.AddLog("CyvilorUpdate.CreateDownloadA() Error(ResArray == null)"); UpdateProcess_IsLastError = true; return false; }
		// The listing has the count in field 0, then entries "name<size:hash>" at indexes 1 to
		// count.
		ResCount = Integer.valueOf(ResArray[0]);
		// ResSize is the total of the resource sizes. For example, entries of sizes 100 and 250
		// give 350.
		ResSize = 0; for(int i = 0; i < ResCount; i++) ResSize += Integer.valueOf(ParseUnitParam(ResArray[i + 1], 0));
		
		NativeFuntion.AddLog("CyvilorUpdate.CreateDownloadA() Ended");

		return true;
	}
	
	public void CreateDownloadB() {
		NativeFuntion.AddLog("CyvilorUpdate.CreateDownloadB() Checking cyvilor_update.step");
		
		// This local copy hides the field. It requires ResArray from CreateDownloadA, which is
		// released at the end of this method.
		int ResCount = Integer.valueOf(ResArray[0]);
		// When the subject name changed, IsAlive stays false for every old name, so every old
		// resource file is deleted.
		if(OldResNames != null) {
			CyvilorUpdateView.ResetProgress(OldSubjectName + "." + OldResVersion, 0, OldResNames.length);
			String[] CompareArray = new String[ResCount];
			for(int k = 0; k < ResCount; k++) CompareArray[k] = ParseUnitName(ResArray[k + 1]);
			for(int i = 0; i < OldResNames.length; i++) {
				String FileName = ParseFileName(CertifyResPath(OldResNames[i]));
				CyvilorUpdateView.RunProgress(0, 0, FileName, true, false);
				boolean IsAlive = false;
				if(NewSubjectName.compareTo(OldSubjectName) == 0) {
					for(int j = 0; j < ResCount && !IsAlive; j++)
						if(OldResNames[i].compareTo(CompareArray[j]) == 0) IsAlive = true;
				}
				// Old names are passed through CertifyResPath, which also creates any missing
				// parent folders of the deleted file.
				if(!IsAlive) {
					CyvilorUpdateView.RunProgress(1, 0, FileName, false, false);
					File del = new File(CertifyResPath(ResFolder + OldResNames[i]));
					if(del.exists()) {
						del.delete();
						NativeFuntion.AddLog("CyvilorUpdate.CreateDownloadB() DeletedFile=" + ResFolder + OldResNames[i]);
					}
				}
			}
		}
		
		// Rewriting the sync marker lets later runs trust files already on disk.
		WriteNullFile(SyncFolder + "cyvilor_update.sync");
		// Step 0 is the APK and steps 1 to ResCount are resources. The run starts at step 1 when
		// the launcher already has the new version; for example, 3 resources give step 1 of 4. The
		// total size always includes the APK, because skipped steps are still added to the
		// progress.
		WriteStepFile((MyApkVersion.compareTo(NewApkVersion) == 0 && !UpdateProcess_IsPassedSubdomain ? 1 : 0), ResCount + 1, NewApkSize + ResSize);
		File CyvilorUpdateInfoFile = new File(ResFolder + "cyvilor_update.info");
		try {
			// Written in the layout that CheckDownload and RunDownload read back. Write errors are
			// only logged, so a partial info file can remain.
			FileOutputStream CyvilorUpdateOutputInfo = new FileOutputStream(CyvilorUpdateInfoFile);
			WriteIntegerField(CyvilorUpdateOutputInfo, 0);
			WriteStringField(CyvilorUpdateOutputInfo, NewApkVersion);
			WriteIntegerField(CyvilorUpdateOutputInfo, NewApkSize);
			WriteIntegerField(CyvilorUpdateOutputInfo, NewApkHash);
			WriteStringField(CyvilorUpdateOutputInfo, NewSubjectName);
			WriteIntegerField(CyvilorUpdateOutputInfo, NewResVersion);
			WriteIntegerField(CyvilorUpdateOutputInfo, ResCount);
			for(int i = 0; i < ResCount; i++) {
				WriteStringField(CyvilorUpdateOutputInfo, ParseUnitName(ResArray[i + 1]));
				WriteIntegerField(CyvilorUpdateOutputInfo, Integer.valueOf(ParseUnitParam(ResArray[i + 1], 0)));
				WriteIntegerField(CyvilorUpdateOutputInfo, Integer.valueOf(ParseUnitParam(ResArray[i + 1], 1)));
			}
			CyvilorUpdateOutputInfo.close();
		} catch(Exception e) {
			NativeFuntion.AddLog("CyvilorUpdate.CreateDownloadB() Exception=" + e.getMessage());
		}
		ResArray = null;
		
		NativeFuntion.AddLog("CyvilorUpdate.CreateDownloadB() Ended");
	}
	
	/**
	 * Reads the step file (int 0, current step, step count, total size, process ID) and the info
	 * file. It replays steps already done as progress and then certifies each remaining step. The
	 * step file is deleted only after all steps finish.
	 */
	public void RunDownload() {
		NativeFuntion.AddLog("CyvilorUpdate.RunDownload() Entered");
		
		FileInputStream CyvilorUpdateInputStep = null; 
		int curstep = -1, allstep = -1, allprogresssize = -1;
		NativeFuntion.AddLog("CyvilorUpdate.RunDownload() Opening step file...");
		File StepFile = new File(ResFolder + "cyvilor_update.step");
		try {
			CyvilorUpdateInputStep = new FileInputStream(StepFile);
			CyvilorUpdateInputStep.skip(4);
			curstep = ReadIntegerField(CyvilorUpdateInputStep);
			allstep = ReadIntegerField(CyvilorUpdateInputStep);
			NativeFuntion.AddLog("CyvilorUpdate.RunDownload() curstep=" + curstep + ", allstep=" + allstep);
			// Equal counters mean a previous run finished every step but the step file was left
			// behind.
			if(curstep == allstep) {
				CyvilorUpdateInputStep.close();
				NativeFuntion.AddLog("CyvilorUpdate.RunDownload() Ended(-No Need Download-)");
				return;
			}
			allprogresssize = ReadIntegerField(CyvilorUpdateInputStep);
			// Restores the CD, SZ and MP flags that were in force when the step file was written.
			ParseProcessID(ReadStringField(CyvilorUpdateInputStep));
			CyvilorUpdateInputStep.close();
		} catch(Exception e) {
			NativeFuntion.AddLog("CyvilorUpdate.RunDownload() Exception1=" + e.getMessage());
			UpdateProcess_IsLastError = true;
			return;
		}
		
		FileInputStream CyvilorUpdateInputInfo = null; 
		String SubjectName = "";
		NativeFuntion.AddLog("CyvilorUpdate.RunDownload() Opening info file...");
		File InfoFile = new File(ResFolder + "cyvilor_update.info");
		try {
			CyvilorUpdateInputInfo = new FileInputStream(InfoFile);
			CyvilorUpdateInputInfo.skip(4);
			// The index of the last step known to be written to disk. The resume point saved is
			// always Flushedi + 1.
			int Flushedi = curstep - 1;
			long StepFileTime = System.currentTimeMillis();
			// Steps before curstep are read only to advance the bar. Step 0 is the info header and
			// every other step is one resource entry.
			for(int i = 0; i < curstep; i++) {
				if(i == 0) {
					String ApkVersion = ReadStringField(CyvilorUpdateInputInfo);
					int ApkSize = ReadIntegerField(CyvilorUpdateInputInfo);
					CyvilorUpdateInputInfo.skip(4);
					SubjectName = ReadStringField(CyvilorUpdateInputInfo);
					int ResVersion = ReadIntegerField(CyvilorUpdateInputInfo);
					CyvilorUpdateInputInfo.skip(4);
					
					CyvilorUpdateView.SetLauncherVersion(MyApkVersion.compareTo(ApkVersion) == 0 && !UpdateProcess_IsPassedSubdomain ?
							MyApkVersion : 
							MyApkVersion + " to " + ApkVersion + (UpdateProcess_IsPassedSubdomain ? "(Passed)" : "")
					);
					
					CyvilorUpdateView.ResetProgress(SubjectName + "." + ResVersion, allprogresssize, allstep);
					CyvilorUpdateView.RunProgress(0, ApkSize, "SKIP", true, false);
				} else {
					// Skips the name's bytes using its length prefix.
					CyvilorUpdateInputInfo.skip(ReadIntegerField(CyvilorUpdateInputInfo));
					int ResSize = ReadIntegerField(CyvilorUpdateInputInfo);
					CyvilorUpdateInputInfo.skip(4);
					CyvilorUpdateView.RunProgress(0, ResSize, "SKIP", true, false);
				}
			}
			// Every pass reads one info entry in order, so the info file stays aligned with the
			// step index.
			for(int i = curstep; i < allstep; i++) {
				NativeFuntion.AddLog("CyvilorUpdate.RunDownload() Processing[" + (i + 1) + "/" + allstep + "]");
				if(i == 0) {
					String ApkVersion = ReadStringField(CyvilorUpdateInputInfo);
					int ApkSize = ReadIntegerField(CyvilorUpdateInputInfo);
					CyvilorUpdateInputInfo.skip(4);
					SubjectName = ReadStringField(CyvilorUpdateInputInfo);
					int ResVersion = ReadIntegerField(CyvilorUpdateInputInfo);
					CyvilorUpdateInputInfo.skip(4);
					
					CyvilorUpdateView.SetLauncherVersion(MyApkVersion.compareTo(ApkVersion) == 0 && !UpdateProcess_IsPassedSubdomain ?
							MyApkVersion : 
							MyApkVersion + " to " + ApkVersion + (UpdateProcess_IsPassedSubdomain ? "(Passed)" : "")
					);
					
					CyvilorUpdateView.ResetProgress(SubjectName + "." + ResVersion, allprogresssize, allstep);
					CertifyApkFile(ApkVersion, ApkSize, true);
				} else {
					String ResName = ReadStringField(CyvilorUpdateInputInfo);
					int ResSize = ReadIntegerField(CyvilorUpdateInputInfo);
					CyvilorUpdateInputInfo.skip(4);
					CertifyResFile(SubjectName, ResName, ResSize, true, i == (allstep - 1));
				}
				if(UpdateProcess_IsLastError || DoBreak) {
					NativeFuntion.AddLog("CyvilorUpdate.RunDownload() Processing Break(" + UpdateProcess_IsLastError + ", " + DoBreak + ")");
					break;
				}
				// The step counter moves only when a batch was flushed, because files merely
				// queued for merging are not downloaded yet. A resume point past them would skip
				// them.
				if(UpdateProcess_IsFlushed) {
					Flushedi = i;
					long NextStepFileTime = System.currentTimeMillis();
					// Step-file writes are limited to one every 5 seconds. For example, flushes at
					// 2 s and 6 s after the last write produce only the write at 6 s.
					if(StepFileTime + 5000 < NextStepFileTime) {
						StepFileTime = NextStepFileTime;
						WriteStepFile(Flushedi + 1, allstep, allprogresssize);
					}
				}
			}
			CyvilorUpdateInputInfo.close();
			// On an error or a break, the last flushed position is saved so the next run resumes
			// from there.
			if(UpdateProcess_IsLastError || DoBreak) {
				if(UpdateProcess_IsLastError) CyvilorUpdateView.ErrorProgress("접속실패");
				WriteStepFile(Flushedi + 1, allstep, allprogresssize);
				return;
			}
		} catch(Exception e) {
			NativeFuntion.AddLog("CyvilorUpdate.RunDownload() Exception2=" + e.getMessage());
			UpdateProcess_IsLastError = true;
			return;
		}
		
		// Deleting the step file makes the next CheckDownload compare versions again instead of
		// resuming.
		StepFile.delete();
		
		// The thread exits only once its queue is empty, so this join waits for every pending
		// decompression.
		DoBreakThread = true;
		if(DecompressThread != null && DecompressThread.isAlive())
			try { DecompressThread.join(); } catch(Exception e) { }
		DecompressThread = null;
		DoBreakThread = false;
		
		NativeFuntion.AddLog("CyvilorUpdate.RunDownload() Ended");
	}
	
	/**
	 * Writes a four-byte zero record. These files act as markers, whose existence matters and
	 * whose content does not.
	 */
	public void WriteNullFile(String filename) {
		File one_file = new File(filename);
		try {
			FileOutputStream one_output = new FileOutputStream(one_file);
			WriteIntegerField(one_output, 0);
			one_output.close();			
		} catch(Exception e) {
			NativeFuntion.AddLog("CyvilorUpdate.SaveNullFile() Exception=" + e.getMessage());
		}
	}
	
	/**
	 * Overwrites the whole step file in the layout that RunDownload reads. A failure is only
	 * logged.
	 */
	public void WriteStepFile(int CurStep, int AllStep, int AllSize) {
		NativeFuntion.AddLog("CyvilorUpdate.WriteStepFile() Entered");
		File StepFile = new File(ResFolder + "cyvilor_update.step");
		try {
			FileOutputStream StepOutputStream = new FileOutputStream(StepFile);
			WriteIntegerField(StepOutputStream, 0);
			WriteIntegerField(StepOutputStream, CurStep);
			WriteIntegerField(StepOutputStream, AllStep);
			WriteIntegerField(StepOutputStream, AllSize);
			WriteStringField(StepOutputStream, UpdateProcessID);
			StepOutputStream.close();
		} catch(Exception e) {
			NativeFuntion.AddLog("CyvilorUpdate.WriteStepFile() Exception=" + e.getMessage());
			return;
		}
		NativeFuntion.AddLog("CyvilorUpdate.WriteStepFile() Ended");
	}

	/**
	 * Writes the byte length, then the bytes, in the platform default charset. For example, "ab"
	 * becomes 02 00 00 00 61 62.
	 */
	public void WriteStringField(FileOutputStream output, String src) { try { int length = src.getBytes().length; WriteIntegerField(output, length); output.write(src.getBytes(), 0, length); } catch(Exception e) { } }
	/**
	 * Little-endian encoding: 300 is written as 2C 01 00 00.
	 */
	public void WriteIntegerField(FileOutputStream output, int src) { try { output.write(0xFF & src); output.write(0xFF & (src >> 8)); output.write(0xFF & (src >> 16)); output.write(0xFF & (src >> 24)); } catch(Exception e) { } }
	/**
	 * A negative or corrupt length throws inside the try block, so "" is returned. Bytes are
	 * decoded with the default charset.
	 */
	public String ReadStringField(FileInputStream input) { String Result = ""; try { int Length = ReadIntegerField(input); byte[] Bytes = new byte[Length]; input.read(Bytes, 0, Length); Result = new String(Bytes, 0, Length); } catch(Exception e) { } return Result; }
	/**
	 * At end of file, read returns -1, which masks to 0xFF. A field missing completely therefore
	 * reads as -1.
	 */
	public int ReadIntegerField(FileInputStream input) { int Result = 0; try { int Byte1 = input.read(); int Byte2 = input.read(); int Byte3 = input.read(); int Byte4 = input.read(); Result |= 0xFF & Byte1; Result |= (0xFF & Byte2) << 8; Result |= (0xFF & Byte3) << 16; Result |= (0xFF & Byte4) << 24; } catch(Exception e) { } return Result; } 

	/**
	 * Returns the text before the first '<'. For example, "a.dat<10:5>" gives "a.dat". A unit
	 * without '<' throws.
	 */
	public String ParseUnitName(String unit) {
		int i = 0;
		for(i = 0; unit.charAt(i) != '<'; i++);
		return unit.substring(0, i);
	}
	
	/**
	 * Returns parameter num from "name<p0:p1>". With "a<10:5>", num 0 gives "10", and num 1 skips
	 * past the first ':' and reads "5" up to '>'.
	 */
	public String ParseUnitParam(String unit, int num) {
		int i = 0;
		for(i = 0; unit.charAt(i) != '<'; i++);
		// Every ':' passed lowers num, and i stops just after the num-th colon.
		for(i += 1; num > 0; i++) {
			if(unit.charAt(i) == ':') num--;
		}
		int begini = i;
		for(; unit.charAt(i) != ':' && unit.charAt(i) != '>'; i++);
		return unit.substring(begini, i);
	}
	
	/**
	 * Returns the part after the last '/', or the whole path when it has no slash.
	 */
	public String ParseFileName(String path) {
		int i = 0;
		int begini = i;
		for(; i < path.length(); i++)
			if(path.charAt(i) == '/') begini = i + 1;
		return path.substring(begini, path.length());
	}

	/**
	 * Reads codes two characters at a time. A trailing odd character and unknown codes are
	 * ignored. Flags set earlier stay on unless "PB" clears them.
	 */
	public void ParseProcessID(String processid) {
		UpdateProcessID = processid;
		for(int i = 1; i < UpdateProcessID.length(); i += 2) {
			String SubID = UpdateProcessID.substring(i - 1, i + 1);
			if(SubID.compareTo("PB") == 0) {
				IsUpdateProcess_CD = false;
				IsUpdateProcess_SZ = false;
				IsUpdateProcess_MP = false;
				UpdateProcess_MP_Value = 0;
			} else if(SubID.compareTo("CD") == 0) {
				IsUpdateProcess_CD = true;
			} else if(SubID.compareTo("SZ") == 0) {
				IsUpdateProcess_SZ = true;
			} else if(SubID.charAt(0) == 'M' && '0' <= SubID.charAt(1) && SubID.charAt(1) <= '9') {
				IsUpdateProcess_MP = true;
				// Mn sets the batch limit to n MiB for n from 1 to 9, and M0 to 10 MiB. For
				// example, M0 gives ((0+9)%10+1) = 10, so 10485760 bytes.
				UpdateProcess_MP_Value = ((SubID.charAt(1) - '0' + 9) % 10 + 1) * 1024 * 1024;
			}
		}
	}
	
	/**
	 * Tries at most 6 times. After the first 5 failures it shows the retry number and sleeps for
	 * 6, 12, 20, 20 and 20 seconds, since the wait is doubled before use and capped at 20 s. It
	 * returns null after the sixth failure.
	 */
	public String[] GetResponseStringsWithRetry(String urlstring) {
		String[] Result = null;
		final int FirstRetrySec = 3000;
		int RetrySec = FirstRetrySec;
		int RetryCount = 1;
		final int AllRetryCount = 5;
		while(true) {
			Result = GetResponseStrings(urlstring);
			if(Result != null) {
				CyvilorUpdateView.ErrorProgress("");
				break;
			}
			if(AllRetryCount < RetryCount++) {
				CyvilorUpdateView.ErrorProgress("접속실패");
				break;
			}
			CyvilorUpdateView.ErrorProgress("접속 재시도(" + (RetryCount - 1) + ")");
			try { Thread.sleep(RetrySec = Math.min(RetrySec * 2, 20000)); } catch(Exception e) { }
		}
		return Result;
	}
	
	/**
	 * Reads the whole body into RecvBuffer and keeps the first line only. Returns that line split
	 * by its first character, or null on any exception.
	 */
	public String[] GetResponseStrings(String urlstring) {
		NativeFuntion.AddLog("CyvilorUpdate.GetResponseStrings() Entered(" + urlstring + ")");
		
		try {
			URL url = new URL(urlstring);
			HttpURLConnection http = (HttpURLConnection)url.openConnection();
	    http.setRequestMethod("GET");
	    http.setDoOutput(true);
	    CyvilorUpdateView.ResetTimeOut(http);
	    http.connect();
	    InputStream input = http.getInputStream();
			int sumlen = 0, len;
	    CyvilorUpdateView.ResetTimeOut(http);
	    // The view's timeout is refreshed before connecting and after every chunk read.
	    while((len = input.read(RecvBuffer, sumlen, RecvBuffer.length - sumlen)) != -1) {
	    	sumlen += len;
	    	CyvilorUpdateView.ResetTimeOut(http);
	    }
	    CyvilorUpdateView.ClearTimeOut();
			String Result = "";
			// A body with no CR, LF or NUL leaves Result empty, so ParseDivisionString throws and
			// null is returned.
			for(int i = 0; i < sumlen; i++) {
				if(RecvBuffer[i] == '\n' || RecvBuffer[i] == '\r' || RecvBuffer[i] == '\0') {
					Result += new String(RecvBuffer, 0, i);
					break;
				}
			}
			NativeFuntion.AddLog("CyvilorUpdate.GetResponseStrings() Result(" + Result + ")");
			NativeFuntion.AddLog("CyvilorUpdate.GetResponseStrings() Ended");
			return ParseDivisionString(Result);
		} catch(Exception e) {
			CyvilorUpdateView.ClearTimeOut();
			NativeFuntion.AddLog("CyvilorUpdate.GetResponseStrings() Exception=" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns the APK path and sets the error and flush flags from the download result. Version
	 * doubles as the subject argument, which FileDownloads sends as the version parameter of the
	 * APK query.
	 */
	public String CertifyApkFile(String version, int filesize, boolean doprogress) {
		NativeFuntion.AddLog("CyvilorUpdate.CertifyApkFile() Entered(" + version + ")");
		String filename = SubdomainLog + "_" + version + ".apk";
		String apkname = ApkFolder + filename;
		File file = new File(apkname);
		DownloadResult DResult = DownloadResult.NULL;
		// A cached APK is shown as fully done, and only the pending batch is flushed.
		if(file.exists() && (int)file.length() == filesize && SyncExists) {
			if(doprogress) {
				CyvilorUpdateView.RunProgress(0, (int)file.length(), filename, true, false);
				CyvilorUpdateView.RunProgress((int)file.length(), (int)file.length(), filename, false, false);
			}
			DResult = FileDownloadByMergingPacketFlash(version, true, doprogress);
		} else {
			// Every *.apk file in ApkFolder is removed before the new one is fetched, so only one
			// APK is kept.
			if(file.exists()) file.delete();
			File apkpath = new File(ApkFolder);
			if(apkpath.exists()) {
				File[] apkfiles = apkpath.listFiles();
				if (null != apkfiles) {
					for (int i = 0; i < apkfiles.length; i++) {
						if (!apkfiles[i].isDirectory()) {
							String FileName = apkfiles[i].getName();
							NativeFuntion.AddLog("CyvilorUpdate.CertifyApkFile() Delete Checking(" + FileName + ")");
							if(4 < FileName.length() && FileName.substring(FileName.length() - 4).toLowerCase().compareTo(".apk") == 0) {
								apkfiles[i].delete();
								NativeFuntion.AddLog("CyvilorUpdate.CertifyApkFile() Delete Done(" + FileName + ")");
							}
						}
					}
				}
			}
			// Passing islastfile as true makes the APK flush together with any batch queued before
			// it.
			DResult = FileDownloadByMergingPacket(version, filename, filesize, true, doprogress, true);
		}
		// NULL counts as success, because it means a file was only queued or there was nothing to
		// flush.
		UpdateProcess_IsLastError = !(DResult == DownloadResult.COMPLETE || DResult == DownloadResult.NULL);
		UpdateProcess_IsFlushed = (DResult == DownloadResult.COMPLETE);
		NativeFuntion.AddLog("CyvilorUpdate.CertifyApkFile() Ended(" + apkname + ")");
		return apkname;
	}
	
	/**
	 * Returns "|package|path|", the form that ApkReinstall parses, when a downloaded APK exists
	 * and differs from the running version or a pass occurred. Otherwise it returns "".
	 */
	public String CertifyApkInstall() {
		NativeFuntion.AddLog("CyvilorUpdate.CertifyApkInstall() Entered");
		String filename = SubdomainLog + "_" + NewApkVersion + ".apk";
		String apkname = ApkFolder + filename;
		String Result = "";
		File file = new File(apkname);
		if(file.exists() && (MyApkVersion.compareTo(NewApkVersion) != 0 || UpdateProcess_IsPassedSubdomain)) {
			Result = "|" + MyApkPackage + "|" + apkname + "|";
		}
		NativeFuntion.AddLog("CyvilorUpdate.CertifyApkInstall() Ended(" + Result + ")");
		return Result;
	}

	/**
	 * Returns the on-disk path after CertifyResPath has mapped it. Results are reported through
	 * UpdateProcess_IsLastError and UpdateProcess_IsFlushed, as in CertifyApkFile.
	 */
	public String CertifyResFile(String subjectname, String filename, int filesize, boolean doprogress, boolean islastfile) {
		NativeFuntion.AddLog("CyvilorUpdate.CertifyResFile() Entered(" + filename + ")");
		String resname = ResFolder + filename;
		String Result = CertifyResPath(resname);
		File file = new File(Result);
		DownloadResult DResult = DownloadResult.NULL;
		// A cached resource needs no download, but the last file must still flush whatever the
		// batch holds.
		if(file.exists() && (int)file.length() == filesize && SyncExists) {
			if(doprogress) {
				CyvilorUpdateView.RunProgress(0, (int)file.length(), ParseFileName(Result), true, false);
				CyvilorUpdateView.RunProgress((int)file.length(), (int)file.length(), ParseFileName(Result), false, false);
			}
			if(islastfile) DResult = FileDownloadByMergingPacketFlash(subjectname, false, doprogress);
		} else {
			if(file.exists()) file.delete();
			DResult = FileDownloadByMergingPacket(subjectname, filename, filesize, false, doprogress, islastfile);
		}
		UpdateProcess_IsLastError = !(DResult == DownloadResult.COMPLETE || DResult == DownloadResult.NULL);
		UpdateProcess_IsFlushed = (DResult == DownloadResult.COMPLETE);
		NativeFuntion.AddLog("CyvilorUpdate.CertifyResFile() Ended(" + Result + ")");
		return Result;
	}
	
	/**
	 * Maps a stored name to a disk path. It creates every parent folder as it goes, even when the
	 * caller only deletes, and returns the mapped string.
	 */
	public String CertifyResPath(String filename) {
		NativeFuntion.AddLog("CyvilorUpdate.CertifyResPath() Entered(" + filename + ")");
		
		String Result = "";
		for(int i = 0; i < filename.length(); ) {
			char OneChar = filename.charAt(i++);
			if(OneChar == 'r') { // Found "r"
				// An 'r' followed by eight digits, any one character and a '.' is removed together
				// with those ten characters. For example, "x__r12345678a.b" becomes "x/b".
				if(i + 9 < filename.length() && filename.charAt(i + 9) == '.') { // Found r????????.
					boolean IsVersionCode = true;
					for(int j = 0; j < 8 && IsVersionCode; j++) {
						char jChar = filename.charAt(i + j);
						if('0' <= jChar && jChar <= '9') continue;
						IsVersionCode = false;
					}
					if(IsVersionCode) { // Found Version Code, dropped from the path
						i += 10;
						continue;
					}
				}
			} else if(OneChar == '_' && i < filename.length() && filename.charAt(i) == '_') {
				// A "__" pair becomes a single '/' folder separator.
				++i; OneChar = '/';
			}
			Result += OneChar;
			// A lone leading '/' is not treated as a folder to create.
			if(OneChar == '/' && 1 < Result.length()) {
				File folder = new File(Result);
				if(!folder.exists()) {
					folder.mkdirs();
					NativeFuntion.AddLog("CyvilorUpdate.CertifyResPath() mkdirs=" + Result);
				}
			}
		}
		
		NativeFuntion.AddLog("CyvilorUpdate.CertifyResPath() Ended(" + Result + ")");
		return Result;
	}
	
	/**
	 * NULL means that nothing was downloaded in this call, for example when a file was only
	 * queued.
	 */
	public enum DownloadResult { NULL, COMPLETE, NOTFOUND, USERBREAK, UNKNOWN_ERROR }
	
	/**
	 * Without MP, the file is downloaded at once. With MP, the file is queued, and the queue is
	 * flushed when it grows too big or when islastfile is set.
	 */
	public DownloadResult FileDownloadByMergingPacket(String subjectname, String filename, int filesize, boolean isapk, boolean doprogress, boolean islastfile) {
		NativeFuntion.AddLog("CyvilorUpdate.FileDownloadByMergingPacket() Entered");
		DownloadResult Result = DownloadResult.NULL;
		if(!IsUpdateProcess_MP) {
			Result = FileDownload(subjectname, filename, filesize, isapk, doprogress);
		} else {
			// For example, with a 1 MiB limit (1048576 bytes), 900000 queued bytes plus a
			// 200000-byte file would exceed the limit, so the 900000 bytes are sent first. A names
			// string over 1792 characters also forces a flush, keeping the query within that
			// length.
			if(UpdateProcess_MP_Value < UpdateProcess_MP_FileSizeSum + filesize || 1792 < UpdateProcess_MP_FileNames.length() + filename.length()) {
				// The files queued before this one are flushed; this one is only queued, so it isn't reported done
				if((Result = FileDownloadByMergingPacketFlash(subjectname, isapk, doprogress)) == DownloadResult.COMPLETE) Result = DownloadResult.NULL;
			}
			NativeFuntion.AddLog("CyvilorUpdate.FileDownloadByMergingPacket() Module Begin(" + subjectname + ", " + filename + ", " + filesize + ", " + isapk + ", " + doprogress + ", " + islastfile + ")");
			if(UpdateProcess_MP_FileNames.length() > 0) UpdateProcess_MP_FileNames += "|";
			UpdateProcess_MP_FileNames += filename;
			UpdateProcess_MP_FileSizes.addElement(filesize);
			UpdateProcess_MP_FileSizeSum += filesize;
			NativeFuntion.AddLog("CyvilorUpdate.FileDownloadByMergingPacket() Module Done(" + UpdateProcess_MP_FileSizeSum + ")");
			// A single file larger than the limit, or the last file, is flushed immediately.
			if(UpdateProcess_MP_Value < UpdateProcess_MP_FileSizeSum || islastfile) {
				Result = FileDownloadByMergingPacketFlash(subjectname, isapk, doprogress);
			}
			NativeFuntion.AddLog("CyvilorUpdate.FileDownloadByMergingPacket() Ended");
		}
		return Result;
	}
	
	/**
	 * Sends all queued names in one FileDownloads request and returns NULL if the queue is empty.
	 * It retries an unknown error up to 16 times with the same backoff as the response retry,
	 * rolling progress back before each attempt so bytes are not counted twice.
	 */
	public DownloadResult FileDownloadByMergingPacketFlash(String subjectname, boolean isapk, boolean doprogress) {
		DownloadResult Result = DownloadResult.NULL; int RetrySec;
		NativeFuntion.AddLog("CyvilorUpdate.FileDownloadByMergingPacketFlash() Entered(" + UpdateProcess_MP_FileSizes.size() + ")");
		if(UpdateProcess_MP_FileSizes.size() > 0) {
			Integer[] filesizes = new Integer[UpdateProcess_MP_FileSizes.size()];
			UpdateProcess_MP_FileSizes.toArray(filesizes);
			final int FirstRetrySec = 3000;
			RetrySec = FirstRetrySec;
			int RetryCount = 1;
			final int AllRetryCount = 15;
			CyvilorUpdateView.BackupProgress();
			while((Result = FileDownloads(subjectname, UpdateProcess_MP_FileNames, filesizes, isapk, doprogress)) == DownloadResult.UNKNOWN_ERROR) {
				if(AllRetryCount < RetryCount++) {
					CyvilorUpdateView.ErrorProgress("접속실패");
					return Result;
				}
				CyvilorUpdateView.ErrorProgress("접속 재시도(" + (RetryCount - 1) + ")");
				try { Thread.sleep(RetrySec = Math.min(RetrySec * 2, 20000)); } catch(Exception e) { }
				CyvilorUpdateView.RollbackProgress();
			}
			// Any final result other than UNKNOWN_ERROR, including NOTFOUND or USERBREAK, clears
			// the queue. Giving up returns earlier and leaves the queue in place.
			CyvilorUpdateView.ErrorProgress("");
			UpdateProcess_MP_FileNames = "";
			UpdateProcess_MP_FileSizes.removeAllElements();
			UpdateProcess_MP_FileSizeSum = 0;
		}
		NativeFuntion.AddLog("CyvilorUpdate.FileDownloadByMergingPacketFlash() Ended");
		return Result;
	}
	
	/**
	 * Single-file form of the flush retry loop that bypasses the queue, with up to 16 attempts.
	 */
	public DownloadResult FileDownload(String subjectname, String filename, int filesize, boolean isapk, boolean doprogress) {
		NativeFuntion.AddLog("CyvilorUpdate.FileDownload() Entered");
		DownloadResult Result = DownloadResult.NULL; int RetrySec;
		Integer[] filesizes = new Integer[1]; filesizes[0] = filesize;
		final int FirstRetrySec = 3000;
		RetrySec = FirstRetrySec;
		int RetryCount = 1;
		final int AllRetryCount = 15;
		CyvilorUpdateView.BackupProgress();
		while((Result = FileDownloads(subjectname, filename, filesizes, isapk, doprogress)) == DownloadResult.UNKNOWN_ERROR) {
			if(AllRetryCount < RetryCount++) {
				CyvilorUpdateView.ErrorProgress("접속실패");
				return Result;
			}
			CyvilorUpdateView.ErrorProgress("접속 재시도(" + (RetryCount - 1) + ")");
			try { Thread.sleep(RetrySec = Math.min(RetrySec * 2, 20000)); } catch(Exception e) { }
			CyvilorUpdateView.RollbackProgress();
		}
		CyvilorUpdateView.ErrorProgress("");
		NativeFuntion.AddLog("CyvilorUpdate.FileDownload() Ended");
		return Result;
	}
	
	/**
	 * Static lock guarding DecompressFileName, which the download thread fills and the decompress
	 * thread drains.
	 */
	private static Object DecompressSync;
	public boolean DoBreakThread;
	private Thread DecompressThread;
	private Vector<String> DecompressFileName;
	
	/**
	 * Builds a worker that decompresses queued files in FIFO order. It sleeps 50 ms while the
	 * queue is empty and exits once DoBreakThread is set and the queue is empty.
	 */
	private Thread MakeDecompressThread() {
		return new Thread(new Runnable() {
			public void run() {
				NativeFuntion.AddLog("CyvilorUpdate.CyvilorUpdate() DecompressThread Begined");
				int DecompressCount = 0;
				try {
					byte[] DecompressBuffer = new byte[1024 * 1024 / 8];
					while(true) {
						String compath = "";
						boolean IsDecompressFileNameEmpty = false;
						synchronized(DecompressSync) {
							// The queue is only examined and changed while holding DecompressSync.
							if(!(IsDecompressFileNameEmpty = DecompressFileName.isEmpty())) {
								compath = DecompressFileName.firstElement();
								DecompressFileName.removeElementAt(0);
							}
						}
						if(!IsDecompressFileNameEmpty) {
							// Each queued path ends with the ".zip" that FileDownloads appended.
							// Removing those 4 characters gives the target name, and the content
							// is read as GZIP.
							String dcompath = compath.substring(0, compath.length() - 4);
							File comfile = new File(compath);
							FileInputStream cominput = new FileInputStream(comfile);
							GZIPInputStream gzip = new GZIPInputStream(cominput);
							File dcomfile = new File(dcompath);
							FileOutputStream dcomoutput = new FileOutputStream(dcomfile);
							int len = 0;
							while((len = gzip.read(DecompressBuffer, 0, DecompressBuffer.length)) != -1) {
								dcomoutput.write(DecompressBuffer, 0, len);
							}
							dcomoutput.close();
							gzip.close();
							cominput.close();
							comfile.delete();
							NativeFuntion.AddLog("CyvilorUpdate.CyvilorUpdate() DecompressThread Count=" + DecompressCount++ + "Name=" + compath);
						} else {
							// An exception ends the thread and leaves any other paths queued until
							// FileDownloads starts a new thread.
							if(DoBreakThread) break;
							try { Thread.sleep(50); } catch(Exception e) { }
						}
					}
				} catch(Exception e) {
					NativeFuntion.AddLog("CyvilorUpdate.CyvilorUpdate() DecompressThread Exception=" + e.getMessage());
				}
				NativeFuntion.AddLog("CyvilorUpdate.CyvilorUpdate() DecompressThread Ended");
			}
		});
	}

	/**
	 * Downloads one or more '|'-joined files in a single exchange. It returns COMPLETE, NOTFOUND
	 * for an unknown type code, USERBREAK, or UNKNOWN_ERROR for any exception or short header,
	 * which the callers retry.
	 */
	private DownloadResult FileDownloads(String subjectname, String filenames, Integer[] filesizes, boolean isapk, boolean doprogress) {
		NativeFuntion.AddLog("CyvilorUpdate.FileDownloads() Entered(" + subjectname + ", " + filenames + ", " + filesizes[0] + "..., " + isapk + ", " + doprogress + ")");
		DownloadResult result = DownloadResult.COMPLETE;
		try {
			String urlheader = "http://" + GetHomeDomain() + "/update/";
			String[] allfilename = ParseDivisionString("|" + filenames + "|");

			// The CD route first gets a list of entries, then fetches each file from its own
			// relative URL.
			if(IsUpdateProcess_CD) { // CDN download
				String[] FileArray = GetResponseStrings(isapk ?
						urlheader + "apk_download_cdn.aspx?subdomain=" + SubdomainLog + "&version=" + subjectname :
						urlheader + "res_download_cdn.aspx?subject=" + subjectname + "&file=" + filenames + "&compress=" + (IsUpdateProcess_SZ ? 2 : 0)
				);
				if(FileArray == null) { NativeFuntion.AddLog("CyvilorUpdate.FileDownloads()(CDN) Error(FileArray == null)"); result = DownloadResult.UNKNOWN_ERROR; return result; }
				NativeFuntion.AddLog("CyvilorUpdate.FileDownloads()(CDN) GetResponseStrings Done");
				int fileIndex = 0;
				for(int i = 0; i < allfilename.length && result == DownloadResult.COMPLETE; i++) {
					// Each entry is a type code. Types 1 and 2 are followed by a size and a URL
					// path, and any other type consumes one field and stops the loop with
					// NOTFOUND.
					int downloadtype = Integer.valueOf(FileArray[fileIndex++]);
					if(downloadtype == 1 || downloadtype == 2) {
						int downloadsize = Integer.valueOf(FileArray[fileIndex++]);
						
						URL url = new URL(urlheader + FileArray[fileIndex++]);
						NativeFuntion.AddLog("CyvilorUpdate.FileDownloads()(CDN) URL=" + url);
						HttpURLConnection http = (HttpURLConnection)url.openConnection();
				    http.setRequestMethod("GET");
				    http.setDoOutput(false);
				    CyvilorUpdateView.ResetTimeOut(http);
						http.connect();
						InputStream input = http.getInputStream();
						NativeFuntion.AddLog("CyvilorUpdate.FileDownloads()(CDN) http.connected");
						CyvilorUpdateView.ErrorProgress("");
						
						String path = isapk ? ApkFolder : ResFolder;
						NativeFuntion.AddLog("CyvilorUpdate.FileDownloads()(CDN) path=" + path + ", downloadsize=" + downloadsize);
						File folder = new File(path);
						if(!folder.exists()) folder.mkdirs();
						// APK paths are used as given, while resource names go through
						// CertifyResPath.
						String fullpath = isapk ? path + allfilename[i] : CertifyResPath(path + allfilename[i]);
						if(downloadtype == 2) fullpath += ".zip";
						File file = new File(fullpath);
						FileOutputStream output = new FileOutputStream(file);
						NativeFuntion.AddLog("CyvilorUpdate.FileDownloads()(CDN) Download Begin");
						if(doprogress)
							CyvilorUpdateView.RunProgress(0, filesizes[i], ParseFileName(fullpath), true, true);
						int sumlen = 0, len;
				    CyvilorUpdateView.ResetTimeOut(http);
						// Reads are capped at the bytes remaining for this file. An early end of
						// stream throws, which leads to UNKNOWN_ERROR and a retry.
						while(sumlen < downloadsize) {
							if((len = input.read(RecvBuffer, 0, Math.min(RecvBuffer.length, downloadsize - sumlen))) == -1) { output.close(); input.close(); throw new EOFException("Connection closed at " + sumlen + "/" + downloadsize); }
							output.write(RecvBuffer, 0, len);
							sumlen += len;
							if(doprogress) {
								// Bytes received are scaled to the listing size, with long math so
								// the product cannot overflow. For example, 100 of 400 bytes
								// against a 1000-byte listing shows 250.
								CyvilorUpdateView.RunProgress((int)((long)sumlen * filesizes[i] / downloadsize), filesizes[i], ParseFileName(fullpath), false, true);
							}
							// DoBreak is checked first, so a break also ends a pause.
							while(DoSleep && !DoBreak) {
								CyvilorUpdateView.ResetTimeOut(http);
								NativeFuntion.AddLog("CyvilorUpdate.FileDownloads()(CDN) Download Sleeping~");
								try { Thread.sleep(500); } catch(Exception e) { }
							}
							if(DoBreak) {
								CyvilorUpdateView.ClearTimeOut();
								NativeFuntion.AddLog("CyvilorUpdate.FileDownloads()(CDN) Download Break!!!");
								output.close();
								input.close();
								result = DownloadResult.USERBREAK;
								return result;
							}
							CyvilorUpdateView.ResetTimeOut(http);
						}
				    CyvilorUpdateView.ClearTimeOut();
						NativeFuntion.AddLog("CyvilorUpdate.FileDownloads()(CDN) Download End");
						output.close();
						input.close();
						// Type 2 payloads are compressed. They are queued for the decompress
						// thread, which is started again if it is not running.
						if(downloadtype == 2) {
							synchronized(DecompressSync) {
								DecompressFileName.addElement(fullpath);
							}
							if(DecompressThread == null || !DecompressThread.isAlive()) { // a thread ended by an exception is replaced
								DecompressThread = MakeDecompressThread();
								DecompressThread.setPriority(Thread.NORM_PRIORITY);
								DecompressThread.start();
							}
						}
						
						result = DownloadResult.COMPLETE;
					} else result = DownloadResult.NOTFOUND;
				}
			} else {
				// The direct route sends every file on one stream. Each file is a 4-byte header
				// whose first byte is type 1 or 2, then a 4-byte little-endian size, then the
				// data.
				URL url = new URL(isapk ?
						urlheader + "apk_download.aspx?subdomain=" + SubdomainLog + "&version=" + subjectname :
						urlheader + "res_download.aspx?subject=" + subjectname + "&file=" + filenames + "&compress=" + (IsUpdateProcess_SZ ? 2 : 0)
				);
				HttpURLConnection http = (HttpURLConnection)url.openConnection();
				http.setRequestMethod("GET");
				http.setDoOutput(true);
		    CyvilorUpdateView.ResetTimeOut(http);
				http.connect();
				InputStream input = http.getInputStream();
				NativeFuntion.AddLog("CyvilorUpdate.FileDownloads() http.connected");
				
				byte[] header = new byte[4];
				byte[] sizeinfo = new byte[4];
				int len = 0;
		    CyvilorUpdateView.ResetTimeOut(http);
				for(int i = 0; i < allfilename.length && result == DownloadResult.COMPLETE; i++) {
					// A header read that returns fewer than 4 bytes is treated as UNKNOWN_ERROR,
					// which makes the whole batch retry.
					len = input.read(header);
					if(len == 4) {
						if(header[0] != 1 && header[0] != 2) {
							result = DownloadResult.NOTFOUND;
						} else {
							len = input.read(sizeinfo);
							if(len == 4) {
								CyvilorUpdateView.ErrorProgress("");
								// Example: size bytes E8 03 00 00 give a download size of 1000.
								int downloadsize = 0xFF & sizeinfo[0] | (0xFF & sizeinfo[1]) << 8 | (0xFF & sizeinfo[2]) << 16 | (0xFF & sizeinfo[3]) << 24;
								
								String path = isapk ? ApkFolder : ResFolder;
								NativeFuntion.AddLog("CyvilorUpdate.FileDownloads() path=" + path + ", downloadsize=" + downloadsize);
								File folder = new File(path);
								if(!folder.exists()) folder.mkdirs();
								String fullpath = isapk ? path + allfilename[i] : CertifyResPath(path + allfilename[i]);
								if(header[0] == 2) fullpath += ".zip";
								File file = new File(fullpath);
								FileOutputStream output = new FileOutputStream(file);
								NativeFuntion.AddLog("CyvilorUpdate.FileDownloads() Download Begin");
								if(doprogress)
									CyvilorUpdateView.RunProgress(0, filesizes[i], ParseFileName(fullpath), true, true);
								int sumlen = 0, len2;
								CyvilorUpdateView.ResetTimeOut(http);
								// The cap at the remaining size keeps the next file's header in
								// the stream.
								while(sumlen < downloadsize) {
									if((len2 = input.read(RecvBuffer, 0, Math.min(RecvBuffer.length, downloadsize - sumlen))) == -1) { output.close(); input.close(); throw new EOFException("Connection closed at " + sumlen + "/" + downloadsize); }
									output.write(RecvBuffer, 0, len2);
									sumlen += len2;
									if(doprogress) {
										CyvilorUpdateView.RunProgress((int)((long)sumlen * filesizes[i] / downloadsize), filesizes[i], ParseFileName(fullpath), false, true);
									}
									while(DoSleep && !DoBreak) {
										CyvilorUpdateView.ResetTimeOut(http);
										NativeFuntion.AddLog("CyvilorUpdate.FileDownloads() Download Sleeping~");
										try { Thread.sleep(500); } catch(Exception e) { }
									}
									if(DoBreak) {
										CyvilorUpdateView.ClearTimeOut();
										NativeFuntion.AddLog("CyvilorUpdate.FileDownloads() Download Break!!!");
										output.close();
										input.close();
										result = DownloadResult.USERBREAK;
										return result;
									}
									CyvilorUpdateView.ResetTimeOut(http);
								}
								CyvilorUpdateView.ClearTimeOut();
								NativeFuntion.AddLog("CyvilorUpdate.FileDownloads() Download End");
								output.close();
								if(header[0] == 2) {
									synchronized(DecompressSync) {
										DecompressFileName.addElement(fullpath);
									}
									if(DecompressThread == null || !DecompressThread.isAlive()) { // a thread ended by an exception is replaced
										DecompressThread = MakeDecompressThread();
										DecompressThread.setPriority(Thread.NORM_PRIORITY);
										DecompressThread.start();
									}
								}
								result = DownloadResult.COMPLETE;
							}
							else result = DownloadResult.UNKNOWN_ERROR;
						}
					}
					else result = DownloadResult.UNKNOWN_ERROR;
				}
				input.close();
	 		}
		} catch(Exception e) {
	    CyvilorUpdateView.ClearTimeOut();
			NativeFuntion.AddLog("CyvilorUpdate.FileDownloads() Exception=" + e.getMessage());
			result = DownloadResult.UNKNOWN_ERROR;
		}
		NativeFuntion.AddLog("CyvilorUpdate.FileDownloads() Ended(" + result + ")");
		return result;
	}
	
	/**
	 * Arguments for the posted runnables are held in single fields, so a second request before the
	 * first runs replaces them.
	 */
	private String DownloadInfo;
	private boolean IsApk;
	private boolean DoProgress;
	/**
	 * Returns 1 immediately, before any download starts. The runnable later runs FileDownload on
	 * the Handler's thread, with the same retries.
	 */
	public static int FileDownloadRequest(String downloadinfo, int subinfo) {
		Me.DownloadInfo = downloadinfo;
		// Bits 4 to 7 select the APK folder and bits 0 to 3 turn on progress. For example, 0x11 is
		// an APK with progress and 0x01 is a resource with progress.
		Me.IsApk = ((subinfo & 0xF0) >> 4) != 0;
		Me.DoProgress = (subinfo & 0xF) != 0;
		Me.UpdateHandler.post(Me.FileDownloadRunnable);
		return 1;
	}

	public enum DeleteResult { NULL, COMPLETE, NOTFOUND, UNKNOWN_ERROR };
	/**
	 * Returns COMPLETE whenever the file existed, whatever delete returns, and NOTFOUND otherwise.
	 * Resource names are mapped by CertifyResPath, which may create folders.
	 */
	public DeleteResult FileDelete(String filename, boolean isapk) {
		NativeFuntion.AddLog("CyvilorUpdate.FileDelete() Entered(" + filename + ", " + isapk + ")");
		DeleteResult result = DeleteResult.NULL;
		String path = isapk ? ApkFolder : ResFolder;
		File file = new File(isapk ? path + filename : CertifyResPath(path + filename)); 
		if(file.exists()) {
			file.delete();
			result = DeleteResult.COMPLETE;
		} else {
			result = DeleteResult.NOTFOUND;
		}
		NativeFuntion.AddLog("CyvilorUpdate.FileDelete() Ended(" + result + ")");
		return result;
	}
	private String FileName;
	/**
	 * Like FileDownloadRequest, it returns 1 at once and performs the delete later on the Handler
	 * thread.
	 */
	public static int FileDeleteRequest(String filename, int isapk) {
		Me.FileName = filename;
		Me.IsApk = isapk != 0;
		Me.UpdateHandler.post(Me.FileDeleteRunnable);
		return 1;
	}
	
	public enum ReinstallResult { NULL, COMPLETE, NOTFOUND, UNKNOWN_ERROR }
	/**
	 * Expects "|package|path|" as built by CertifyApkInstall. The package URI is replaced by the
	 * APK file URI with the package-archive MIME type, and the outcome comes back to the activity
	 * with request code APKUPDATE_RESULT.
	 */
	public ReinstallResult ApkReinstall(String pkgnameset) {
		NativeFuntion.AddLog("CyvilorUpdate.ApkReinstall() Entered(" + pkgnameset + ")");
		ReinstallResult result = ReinstallResult.NULL;
		String[] pkgname = ParseDivisionString(pkgnameset);
		Uri uri = Uri.parse("package:" + pkgname[0]);
		Intent install_intent = new Intent(Intent.ACTION_VIEW, uri);
		File file = new File(pkgname[1]);
		Uri apk = Uri.fromFile(file);
		if(apk != null) {
			install_intent.setDataAndType(apk, "application/vnd.android.package-archive");
			MyActivity.startActivityForResult(install_intent, CyvilorSystem.APKUPDATE_RESULT);
			result = ReinstallResult.COMPLETE;
		} else {
			result = ReinstallResult.NOTFOUND;
		}
		NativeFuntion.AddLog("CyvilorUpdate.ApkReinstall() Ended(" + result + ")");
		return result;
	}
	private String PkgNameSet; // |PackageName|ApkPath|
	public static int ApkReinstallRequest(String pkgnameset, int reserved) {
		Me.PkgNameSet = pkgnameset;
		Me.UpdateHandler.post(Me.ApkReinstallRunnable);
		return 1;
	}
	
	/**
	 * True only when the package has a launch intent. An installed app with no launcher activity
	 * counts as not installed.
	 */
	public boolean IsApkInstalled(String PackageName) {
		PackageManager Manager = MyActivity.getPackageManager();
		Intent intent = Manager.getLaunchIntentForPackage(PackageName);
		return intent != null;
	}
	
	/**
	 * Asks the system to uninstall this app, reporting back to the activity with the same request
	 * code as installs.
	 */
	public void UninstallMyself() {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		Uri uri = Uri.parse("package:" + MyApkPackage);
		intent.setData(uri);
		MyActivity.startActivityForResult(intent, CyvilorSystem.APKUPDATE_RESULT);
	}

	/**
	 * Does nothing when the package has no launch intent.
	 */
	public void RunPackage(String PackageName) {
		PackageManager Manager = MyActivity.getPackageManager();
		Intent intent = Manager.getLaunchIntentForPackage(PackageName);
		if(intent != null) {
			MyActivity.startActivity(intent);
		}
	}
	
	/**
	 * Opens the URI with whatever activity handles ACTION_VIEW. An unhandled URI throws from
	 * startActivity.
	 */
	public void RunUri(String UriName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UriName));
		MyActivity.startActivity(intent);
	}
}
