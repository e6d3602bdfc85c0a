/*
 * Shows one lecture note unit as swipeable page images in a ViewPager, with an MP3 player whose
 * position and the visible page can follow each other through per-page start times. onCreate takes
 * the unit from AppSession, either a sample-pack note or a regular unit depending on the
 * SAMPLE_NOTE extra, parses its sync string into syncTimes, and calls loadNote. loadNote reuses
 * files on disk when the stored note URI still matches, and otherwise goes to downloadFile.
 * downloadFile runs a DownloadTask on its own thread and polls it from a Handler every 200 ms to
 * drive a progress dialog, then loads the images or reveals the player and records the result in
 * NoteDatabase. The phone-state listener and the lifecycle methods pause, resume and release the
 * shared MediaPlayerHelper.
 */
package com.cytavo.isherpa.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.adapter.NoteImagePagerAdapter;
import com.cytavo.isherpa.dialog.AlertPopupDialog;
import com.cytavo.isherpa.dialog.FileDownloadDialog;
import com.alrelix.constant.AppSession;
import com.alrelix.constant.DownloadRequest;
import com.alrelix.constant.LoginManager;
import com.alrelix.database.FileSorter;
import com.alrelix.database.MediaPlayerHelper;
import com.alrelix.database.NoteDatabase;
import com.alrelix.log.FileStore;
import com.alrelix.log.Logger;
import com.alrelix.log.NetworkUtil;
import com.alrelix.protocol.DownloadTask;
import com.alrelix.protocol.ServerApi;
import com.alrelix.vo.HeaderInfo;
import com.alrelix.vo.NoteUnitItemVo;
import com.alrelix.vo.SampleNoteInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class NoteUnitSubActivity extends BaseActivity{
	
	private ViewPager viewPager;

	/**
	 * Set by onPageSelected. The share button uses it as the index into imagePaths, and seekToPage
	 * compares against it so it does not re-select the page already shown.
	 */
	private int currentPage = 0; //현재표시되는 페이지
	private TextView unitNameText;
	public LinearLayout mp3Layout;
	private View mp3View;

	/**
	 * Filled by loadImageFolder and sorted by name, so file-name order becomes page order.
	 */
	private File[] imageFiles; //이미지파일목록
	
	/**
	 * Comes from the SAMPLE_NOTE intent extra and picks which model is used everywhere: sampleNote
	 * when true, noteUnit when false. Only the chosen one is assigned in onCreate.
	 */
	private boolean sampleMode = false;
	private String callPath;
	
	private SampleNoteInfo sampleNote;
	private NoteUnitItemVo noteUnit;
	
	/**
	 * The handler built in downloadFile polls this task. The task is created before the first poll
	 * is sent, because a null task makes the handler dismiss the dialog and stop polling.
	 */
	private DownloadTask downloadTask;
	private Handler downloadHandler;
	/**
	 * The image archive or MP3 file being downloaded. Its path is handed to the DownloadRequest,
	 * and after an MP3 download it is stored as the local MP3 path.
	 */
	private File targetFile;
	
	private Button backButton;
    private Button favoriteButton;
    private Button shareButton;
    
    private SeekBar seekBar;

    private TextView positionText;
    private TextView durationText;
    private ToggleButton playPauseToggle;
	private ToggleButton syncToggle;
	
	/**
	 * Created in onCreate only after loadNote has run. It stays null when onCreate returns early,
	 * which is why the lifecycle methods and the call listener check for null first.
	 */
	private MediaPlayerHelper mediaPlayer = null;
	
    public String unitTitleCache = "";
    
    public String extraValueH = "";
    public String extraValueI = "";
    public String extraValueJ = "";

    /**
     * Absolute paths of the page images and the adapter's data. loadImageFolder only appends to
     * it, and favorite and share refuse to act while it is empty.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();

    
	public AlertPopupDialog alertDialog = null;
    /**
     * While true, loadNote returns without prompting. The dialog button handlers set it back to
     * false.
     */
    boolean dialogShowing = false;
    
    PhoneCallListener phoneCallListener;
	/**
	 * True between the start and the end of a seek-bar drag. During a drag, onProgressChanged
	 * turns pages, and onPageSelected would then seek the audio back; onSyncPosition checks this
	 * flag to avoid that loop.
	 */
	public boolean seeking = false;
	public int lastIndex = -1;
	private void shareImage(String sharePath) {
		try{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			
			shareIntent.setType("image/*");
	
				File shareFile;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				    shareFile = new File(sharePath);
					Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", shareFile);
					shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				} else {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sharePath)));
				}
			
			startActivity(Intent.createChooser(shareIntent, "Share Image!"));
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	   * 뷰페이저 페이지 넘기는 상태를 확인하고 마지막 페이지를 확인하기 위해
	   * 체크하는 count
	   */
	  int scrollCount = 0;
	  /**
	   * 시작하는 offset
	   */
	  int scrollStartOffset = -1;
	  /**
	   * 마지막 offset
	   */
	  int scrollEndOffset = -1;
	  
	  /**
	   * 상태 초기화
	   */
	  private void resetScrollState() {
	    // Called from every onPageScrollStateChanged, so each drag starts a fresh two-sample
	    // window for the end-of-pages check in onPageScrolled.
	    scrollCount = 0;
	    scrollStartOffset = -1;
	    scrollEndOffset = -1;
	  }
	
	
	// 다운로드 취소
	private void cancelDownload() {
		// cancel(true) lets the task be interrupted. On its next poll the download handler sees
		// isCancelled() and dismisses the progress dialog.
		if(downloadTask != null)
			downloadTask.cancel(true);
	}
	/**
	 * The start time of each page in whole seconds, indexed by page number. parseSyncTimes fills
	 * it. An empty list makes the sync toggle switch itself back off.
	 */
	public ArrayList<Integer> syncTimes = new ArrayList<Integer>();

	
	// 싱크노트 번호로 페이지 이동
	public void onSyncPosition(int position) {
		// 싱크로 켜져있지 않으면 이동 안함
		if(!syncToggle.isChecked())
			return;
		// 사용자가 이동중일때는 시간싱크 안함
		if(seeking)
			return;
		// Out-of-range page numbers are clamped. Example: with 5 entries, page 7 uses entry 4.
		if(syncTimes != null && syncTimes.size() > 0) {
			if(syncTimes.size() - 1 < position)
				position = syncTimes.size() - 1;
			if(position < 0)
				position = 0;
			
			int startTime = syncTimes.get(position);
			// 현재 재생 위치가 해당 페이지의 시작 시간이 아니면 그 시간으로 이동
			if(seekBar.getProgress()/1000 != startTime && seekBar.getProgress()/1000 != (startTime + 1)) {
				mediaPlayer.seekTo(startTime * 1000);
			}
		}
	}

	/**
	 * When isImage is true, page images are loaded, first from disk and then by download. When it
	 * is false, the MP3 path always goes to the network or confirmation branch below, because the
	 * disk check only runs for images.
	 */
	public void loadNote(Context contexts, boolean isImage) {

		String note_uri = "";
		String mp3_uri = "";
		
		if(sampleMode) {	// 체험팩의 강좌 노트보기
			
			SampleNoteInfo savedInfo = NoteDatabase.getInstance(this).getSampleNote(sampleNote.lecture_id, AppSession.getInstance().getSampleGrade());
			
			if(savedInfo != null) {
	
				String lectureId = savedInfo.lecture_id;
				// Disk files are reused only when the stored note URI equals the current one. A
				// changed URI means new content, so it is downloaded again.
				if(isImage && savedInfo.note_uri.equals(sampleNote.note_uri)) {
					savedInfo.mp3_uri = sampleNote.mp3_uri;
					savedInfo.note_uri = sampleNote.note_uri;
					
					String path = ServerApi.getSampleDirPath(this, AppSession.getInstance().getSampleGrade()) + "/" + lectureId + "/" + sampleNote.unit_id;
					// From here on, sampleNote is the stored record, which keeps its saved local
					// paths, with the session's URIs copied into it. This happens even when the
					// folder turns out to be empty and the code falls through to the download.
					sampleNote = savedInfo;
					if(loadImageFolder(path, sampleNote.unit_id)) {
						return;
					}
				}
			}
		} else {
			note_uri = noteUnit.note_uri;
			mp3_uri = noteUnit.mp3_uri;
			
			NoteUnitItemVo savedNote = NoteDatabase.getInstance(this).loadUnitNote(noteUnit);
	

			if(savedNote != null && isImage && savedNote.note_uri.equals(note_uri)) {
				// Regular units keep their images in local_rootpath/unit_id. downloadFile loads
				// from the same folder after a download.
				String path = savedNote.local_rootpath + "/" + savedNote.unit_id;

				savedNote.note_uri = note_uri;
				savedNote.mp3_uri = mp3_uri;
				if(loadImageFolder(path, savedNote.unit_id)) {
					return;
				}
			}
			noteUnit.note_uri = note_uri;
			noteUnit.mp3_uri = mp3_uri;
		}
		if(dialogShowing)
			return;
		
		// 인터넷 연결안되었을때 알림
		if (!NetworkUtil.isConnected(this)) {
			// When no network is available and images were being loaded, confirming closes the
			// screen, since there is nothing to show. When an MP3 was being loaded, confirming
			// only closes the dialog and leaves the pages in place.
			final AlertPopupDialog networkDialog = new AlertPopupDialog(this, "", getString(R.string.not_connect_network), getString(R.string.confirm), null);
			networkDialog.cancelButton.setVisibility(View.GONE);
			networkDialog.setCancelable(false);
			networkDialog.setCanceledOnTouchOutside(false);
			networkDialog.okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					networkDialog.dismiss();
					dialogShowing = false;
					if(isImage) {
						finish();
					} else {
						networkDialog.dismiss();
					}
						
				}
			});
		} else {

			// 다운로드 전에 확인이 필요한 경우 다운로드 받을지 물어봄
			if( !NetworkUtil.needDownloadConfirm(this) ) {
				// Downloads right away when NetworkUtil says no confirmation is needed. Otherwise
				// the user is asked, and cancelling an image load closes the screen.
				downloadFile(isImage);
				dialogShowing = false;
			} else {
				final AlertPopupDialog dialog = new AlertPopupDialog(this, "", getString(R.string.download_request), getString(R.string.confirm), null);
				dialog.setCancelable(false);
				dialog.okButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						downloadFile(isImage);
						dialogShowing = false;
						dialog.dismiss();
					}
				});
				
				dialog.cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogShowing = false;
						if(isImage) {
							finish();
						} else {
							dialog.dismiss();
						}
						
					}
				});
			}
		}
	}
	
	/**
	 * Must run after setContentView and before loadNote: loadImageFolder uses viewPager, and
	 * onCreate uses favoriteButton and unitNameText right after this.
	 */
	public void initViews(Bundle savedInstanceState) {
		backButton = (Button)findViewById(R.id.icon_back);
        backButton.setOnClickListener(clickListener);
        
        
        mp3View = findViewById(R.id.view_mp3);
        
        unitNameText = (TextView)findViewById(R.id.tv_unitName);
        
        favoriteButton = (Button)findViewById(R.id.icon_favorites);
        favoriteButton.setOnClickListener(clickListener);
        
        shareButton = (Button)findViewById(R.id.icon_share);
        shareButton.setOnClickListener(clickListener);
        
        mp3Layout = (LinearLayout)findViewById(R.id.linear_parent_mp3);

        seekBar = (SeekBar)findViewById(R.id.SeekBar1);
        seekBar.setOnSeekBarChangeListener(seekListener);
        
        positionText = (TextView)findViewById(R.id.tv_position);
        durationText = (TextView)findViewById(R.id.tv_duration);
        
        playPauseToggle = (ToggleButton)findViewById(R.id.toggle_playpause);
        playPauseToggle.setOnClickListener(clickListener);
        
        syncToggle = (ToggleButton)findViewById(R.id.toggle_sync);
		// Sync always starts off. The click listener switches it back off when there are no sync
		// times.
		syncToggle.setChecked(false);
        syncToggle.setOnClickListener(clickListener);

        positionText = (TextView)findViewById(R.id.tv_position);
        durationText = (TextView)findViewById(R.id.tv_duration);
 
        final ToggleButton noteEditToggle = (ToggleButton)findViewById(R.id.btn_noteedit);
        
        // The player stays hidden until an MP3 exists locally, either found by the edit toggle or
        // finished by downloadFile.
        mp3View.setVisibility(View.GONE);
        
        // If a non-empty local MP3 exists for the current MP3 URI, the toggle only shows or hides
        // the player according to its checked state. Otherwise it falls through to
        // loadNote(false), which downloads the MP3 and shows the player when the download
        // succeeds.
        noteEditToggle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				String cloud_mp3_uri = "";
				String local_mp3_uri = "";
				
				if(sampleMode) {
					cloud_mp3_uri = sampleNote.mp3_uri;
					
					SampleNoteInfo noteInfo = NoteDatabase.getInstance(NoteUnitSubActivity.this).getSampleNote(sampleNote.lecture_id, AppSession.getInstance().getSampleGrade());
					if(noteInfo != null && noteInfo.mp3_uri.equals(cloud_mp3_uri)) {
						local_mp3_uri = NoteDatabase.getInstance(NoteUnitSubActivity.this).getSampleNoteMp3Path(sampleNote.lecture_id, AppSession.getInstance().getSampleGrade());
						
						// File.length() returns 0 for a missing file, so this one test rejects
						// both a file that is absent and one that was left empty.
						if (local_mp3_uri != null && new File(local_mp3_uri).length() > 0) {
							if(noteEditToggle.isChecked()) {
								noteEditToggle.setSelected(true);
								mp3View.setVisibility(View.VISIBLE);
							} else {
								noteEditToggle.setSelected(false);
								mp3View.setVisibility(View.GONE);
							}
							return;
						} 
					} else {
						
						sampleNote.mp3_uri = cloud_mp3_uri;
					}
				} else {
				
					cloud_mp3_uri = noteUnit.getMp3_uri();
	
					NoteUnitItemVo savedNote = NoteDatabase.getInstance(NoteUnitSubActivity.this).loadUnitNote(noteUnit);
					if(savedNote != null && savedNote.mp3_uri.equals(cloud_mp3_uri)) {
						local_mp3_uri = NoteDatabase.getInstance(NoteUnitSubActivity.this).getUnitMp3Path(noteUnit);
						
						if (local_mp3_uri != null && new File(local_mp3_uri).length() > 0) {
							if(noteEditToggle.isChecked()) {
								noteEditToggle.setSelected(true);
								mp3View.setVisibility(View.VISIBLE);
							} else {
								noteEditToggle.setSelected(false);
								mp3View.setVisibility(View.GONE);
							}
							return;
						} 
					}else {
						noteUnit.mp3_uri = cloud_mp3_uri;
					}
				}
				
				noteEditToggle.setSelected(false);
				
				loadNote(NoteUnitSubActivity.this, false);
			}
		});
        
        viewPager = (ViewPager)findViewById(R.id.view_flipper);
        viewPager.setCurrentItem(0);
        // onPageScrolled samples only the first two offsets of each scroll state. If both are 0
        // while the last page is shown, the user dragged past the end and a toast appears.
        // Example: with 4 pages on page 3, a swipe left cannot move, so both offsets stay 0.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				currentPage = page;
				onSyncPosition(page);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The count stops at 2, because this return comes before the increment.
				if(scrollCount > 1) return;
			    if(scrollCount == 0) {
			      scrollStartOffset = positionOffsetPixels;
			    } else {
			      //이동하여 끝에 도달했을 때
			      scrollEndOffset = positionOffsetPixels;
			      if(scrollStartOffset == 0 && scrollEndOffset == 0 && currentPage == imagePaths.size() - 1) {
			        Toast.makeText(getApplicationContext(), getString(R.string.last_not), Toast.LENGTH_SHORT).show();
			      }
			    }
			    scrollCount ++;      //다음페이지 이동시 count1증가(2를넘기면 count를 증가시키지 않는다)
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// 마지막 페이지 체크하기위해 사용하는 변수 초기화
			    resetScrollState();
			}
		});
	}
	
	
	/**
	 * Expects tokens of exactly four digits, MMSS, separated by "|". Example: "0000|0130|0245"
	 * gives 0, 90 and 165 seconds. A token of another length stops parsing and keeps the entries
	 * read so far. A non-numeric token throws, is caught, and also keeps earlier entries. A null
	 * string makes StringTokenizer throw, so the list stays empty. New entries are appended to
	 * whatever the list already holds.
	 */
	public void parseSyncTimes(String sync_data) {
		try {
			StringTokenizer st = new StringTokenizer(sync_data, "|");
			// 입력받은 문자열을 구분자를 기준으로 나누기
			while(st.hasMoreTokens()) {
				String time = st.nextToken();
				if(time == null || time.equals(""))
					continue;
				
				if(time.length() != 4)
					return;

				String minutes = time.substring(0, 2);
				String seconds = time.substring(2, 4);
				
				int startTime = Integer.parseInt(minutes) * 60 + Integer.parseInt(seconds);
				
				syncTimes.add(startTime);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public FileDownloadDialog downloadDialog = null;

	private File localDir = null;
	private String localFileName = "";
	
	/**
	 * Sample notes are saved under the sample directory for the current grade plus lecture_id;
	 * regular units under local_rootpath. An image download lands directly in that directory under
	 * its server file name. An MP3 goes into a unitId subfolder.
	 */
	@SuppressLint("HandlerLeak")
	public void downloadFile(final boolean isImage) {
		String serverUri = "";
		String unitId = "";
		if(sampleMode) {
			if(isImage) {
				serverUri = sampleNote.note_uri;
			} else {
				serverUri = sampleNote.mp3_uri;
			}
			unitId = sampleNote.unit_id;
			
			String dirPath = ServerApi.getSampleDirPath(this, AppSession.getInstance().getSampleGrade()) + "/" + sampleNote.lecture_id;
			localDir = new File(dirPath);
		} else {
			if(isImage) {
				serverUri = noteUnit.note_uri;
			} else {
				serverUri = noteUnit.mp3_uri;
			}
			unitId = noteUnit.unit_id;

			localDir = new File(noteUnit.local_rootpath);
		}
		
		if(!localDir.exists()) {
			localDir.mkdirs();
		}

		if(isImage) {
			localFileName = FileStore.getFileName(serverUri);
			targetFile = new File(localDir.getPath() + "/" + localFileName);
			if(targetFile.exists()){
				targetFile.mkdir();
			}
			
			
			downloadDialog = new FileDownloadDialog(this, false);
			
		}else{
		
			// 파일명만 추출하여 폴더 따로만듬
			localFileName = FileStore.getFileName(serverUri);
			targetFile = new File(localDir.getPath() + "/" + unitId + "/" + localFileName);
			
			// A zero-length MP3 left over from an earlier attempt is deleted before downloading
			// again.
			if(targetFile.length() == 0) {
				targetFile.delete();
			}
		
			downloadDialog = new FileDownloadDialog(this, true);

		}
		
		downloadDialog.setCancelable(false);
		downloadDialog.setCanceledOnTouchOutside(false);
		
		// Compares the free space against the current length of the local target file, which is 0
		// when the file does not exist yet.
		if(FileStore.getAvailableSize() < targetFile.length()) {
			final AlertPopupDialog dialog = new AlertPopupDialog(this, "", getString(R.string.lack_storage_space), getString(R.string.confirm), null);
			dialog.cancelButton.setVisibility(View.GONE);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.okButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					dialogShowing = false;

					if(isImage) {
						finish();
					}
				}
			});
		} else {
			
			DownloadRequest request = new DownloadRequest();
			request.setType(isImage ? "image" : "mp3");
			request.setUrl(serverUri);
			request.setFilePath(targetFile.getPath());
			request.setFile(targetFile);
			request.setUnitId(unitId);
		
			// Runs on the main thread. Each message checks the task once: a null or cancelled task
			// just closes the dialog; a finished task closes it and handles the result; a running
			// task updates the progress figures and posts itself again after 200 ms. Polling
			// therefore ends only on cancellation or completion.
			downloadHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					super.handleMessage(message);
					
					if(downloadTask == null) {
						if(downloadDialog != null && downloadDialog.isShowing()) {
							downloadDialog.dismiss();
							downloadDialog = null;
						}
						
					} else if(downloadTask.isCancelled()) {
						if(downloadDialog != null && downloadDialog.isShowing()) {
							downloadDialog.dismiss();
							downloadDialog = null;
						}
					} else if(downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
						if(downloadDialog != null && downloadDialog.isShowing()) {
							downloadDialog.dismiss();
							downloadDialog = null;
						}
						
						if(downloadTask.success) {

							if(isImage) {
								
								if(sampleMode) {
									// For sample notes, localDir is sampleDir/lecture_id, so its
									// parent plus lecture_id and unit_id gives the unit's image
									// folder.
									sampleNote.image_localpath = localDir.getParent() + "/" + sampleNote.lecture_id + "/" + sampleNote.unit_id;
									
									String dirPath = ServerApi.getSampleDirPath(NoteUnitSubActivity.this, AppSession.getInstance().getSampleGrade()) + "/" + sampleNote.lecture_id + "/" + sampleNote.unit_id;
		
									loadImageFolder(dirPath, sampleNote.unit_id);
								} else {
									noteUnit.image_localpath = localDir.getParent() + "/" + noteUnit.lecture_id.toLowerCase()+ "/" + noteUnit.unit_id.toLowerCase();
									
									loadImageFolder(noteUnit.local_rootpath + "/" + noteUnit.unit_id, noteUnit.unit_id);
								}
							} else {
								
								if(sampleMode) {
									sampleNote.mp3_localpath = targetFile.getPath();
								} else {
									noteUnit.mp3_localpath = targetFile.getPath();
								}
								if(mp3View != null)
									mp3View.setVisibility(View.VISIBLE);
							}
							
							// Updates the record if it exists, and inserts it otherwise. The saved
							// URI is what lets the next loadNote or edit-toggle call find the
							// local files instead of downloading again.
							if(sampleMode) {
								if(NoteDatabase.getInstance(NoteUnitSubActivity.this).hasSampleNote(sampleNote.lecture_id, AppSession.getInstance().getSampleGrade())) {
									NoteDatabase.getInstance(NoteUnitSubActivity.this).updateSampleNote(sampleNote);
								} else {
									NoteDatabase.getInstance(NoteUnitSubActivity.this).insertSampleNote(sampleNote, AppSession.getInstance().getSampleGrade());
								}
							} else {
								if(NoteDatabase.getInstance(NoteUnitSubActivity.this).hasUnitNote(noteUnit)) {
									NoteDatabase.getInstance(NoteUnitSubActivity.this).updateUnitNoteFiles(noteUnit);
								} else {
									NoteDatabase.getInstance(NoteUnitSubActivity.this).insertUnitNote(noteUnit);
								}
							}
							
						} else {
							Toast.makeText(NoteUnitSubActivity.this, getString(R.string.download_fail), Toast.LENGTH_LONG).show();
						}
					} else {
						// Progress is shown as downloaded/total size, plus a percentage that also
						// drives the progress bar.
						downloadDialog.memoryText.setText(downloadTask.getDownloadedSize() + "/" + downloadTask.getTotalSize());
						downloadDialog.percentText.setText(downloadTask.getPercent() + "%");
						downloadDialog.progressBar.setProgress(downloadTask.getPercent());
						// 다운로드가 끝나지 않았다면 다시 핸들러를 호출해서 업데이트
						downloadHandler.sendEmptyMessageDelayed(0, 200);
					}
				}
			};
		
			// Creating the task before the first message keeps the handler's null branch from
			// closing the dialog at once.
			downloadTask = new DownloadTask(NoteUnitSubActivity.this, request);
			downloadHandler.sendEmptyMessage(0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					downloadTask.execute();
				}
			}).start();
			// The dialog cannot be dismissed by back or outside touches, so its cancel button,
			// through cancelDownload, is the only way for the user to stop the download.
			downloadDialog.show();
			downloadDialog.cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelDownload();
				}
			});
		
		}
	}
	
	
	/**
	 * Reads the folder's image files, sorts them by name, appends their absolute paths, and sets a
	 * new pager adapter. It returns true whenever imagePaths is non-empty afterwards. If the path
	 * is not a directory, nothing is added. A null listing throws at imageFiles.length, is caught,
	 * and the method returns false.
	 */
	public boolean loadImageFolder(String path, String unitId) {
		try{
			File rootFolder;
			rootFolder = new File(path + "/");
			if(rootFolder.isDirectory()) {
				imageFiles = rootFolder.listFiles( new ImageFileFilter() );
				FileSorter.sortByName(imageFiles);
				for (int i = 0; i < imageFiles.length; i++) {
					String filePath = imageFiles[i].getAbsolutePath();
					imagePaths.add(filePath);
				}
			}

			if(imagePaths != null && imagePaths.size() > 0) {
				NoteImagePagerAdapter adapter = new NoteImagePagerAdapter(this, imagePaths);
				viewPager.setAdapter(adapter);
				return true;
			}

		} catch ( Exception e ){
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * time is in seconds. It finds the entry i with syncTimes[i] <= time < syncTimes[i+1]. next is
	 * clamped to the last index, so for the last entry the range test compares it with itself and
	 * fails, and the final branch selects the last page once time is past its start. Example with
	 * [0, 90, 165]: time 100 selects page 1, and time 200 selects page 2.
	 */
	public void seekToPage(int time) {
		if(!syncToggle.isChecked())
			return;
		
		for(int i = 0; i < syncTimes.size(); i++) {

			int next = i + 1;
			if(next < 0)
				next = 0;
			
			if(next > syncTimes.size() - 1) {
				next = syncTimes.size() - 1;
			}
				
			
			if(syncTimes.get(i) <= time && syncTimes.get(next) > time) {
				if(currentPage != i) {
					viewPager.setCurrentItem(i);
					return;
				} else {
					continue;
				}
			}
			
			if(i == syncTimes.size() - 1) {
				if(syncTimes.get(next) < time) {
					if(currentPage != i) {
						viewPager.setCurrentItem(i);
					}
				}
			}
		}
	}

    
    /**
     * 화면 버튼 클릭 리스너
     */
    private OnClickListener clickListener = new OnClickListener() {
        // Each button is tested in its own if, so exactly one branch matches the clicked view.
        @Override
        public void onClick(View v) {
            // 뒤로가기
            if(v == backButton){
                onBackPressed();
            }
            // 즐겨찾기 추가(북마크에 )
            if(v == favoriteButton) {
            	// Bookmarks need loaded pages and a regular unit. Sample mode hides this button in
            	// onCreate.
            	if(imagePaths == null || imagePaths.size() < 1 || noteUnit == null) {
            		Toast.makeText(NoteUnitSubActivity.this, getString(R.string.not_read_note_data), Toast.LENGTH_SHORT).show();
            		return;
            	}
            	
        		if(noteUnit.bookmarkYn.equals("y")) {
        			Toast.makeText(NoteUnitSubActivity.this, getString(R.string.already_bookmark), Toast.LENGTH_SHORT).show();
        			return;
        		}
        		
				// The in-memory flag changes only when the database update reports success, so a
				// failed write can be retried.
				boolean result = NoteDatabase.getInstance(NoteUnitSubActivity.this).updateUnitBookmark(noteUnit, "y");
				
				if(result) {
	        		noteUnit.bookmarkYn = "y"; 
	        		Toast.makeText(NoteUnitSubActivity.this, getString(R.string.bookmark), Toast.LENGTH_SHORT).show();
				}
            }
            
            // 공유기능
            if(v == shareButton){
            	if(imagePaths == null || imagePaths.size() < 1) {
            		Toast.makeText(NoteUnitSubActivity.this, getString(R.string.not_read_note_data), Toast.LENGTH_SHORT).show();
            		return;
            	}
            	// Shares the image of the page currently shown.
            	final String filePath = imagePaths.get(currentPage);
            	shareImage(filePath);
            }
            
            // 플레이 버튼
			if(v == playPauseToggle) {
				// The toggle has already flipped its state when onClick runs, so unchecked here
				// means "play"; onResume also sets it unchecked when it restarts playback. The MP3
				// is loaded and the seek-bar maximum set only on the first play, while loading is
				// still false.
				if(!playPauseToggle.isChecked()) {
					
					String mp3File = "";
					if(sampleMode) {
						mp3File = NoteDatabase.getInstance(NoteUnitSubActivity.this).getSampleNoteMp3Path(sampleNote.lecture_id, AppSession.getInstance().getSampleGrade());
					} else {
						mp3File = NoteDatabase.getInstance(NoteUnitSubActivity.this).getUnitMp3Path(noteUnit);
						sendPlayLog();
					}
					
					if(!mediaPlayer.loading) {
						mediaPlayer.load(NoteUnitSubActivity.this, mp3File);
						seekBar.setMax(mediaPlayer.getDuration());
					}
					// play() comes before startProgressUpdates, because the update loop exits as
					// soon as it finds the player idle.
					mediaPlayer.play();
					
					// 스레드로 재생 위치 표시를 갱신
					startProgressUpdates();
				} else {
					mediaPlayer.pause();
				}
			}
			
			if(v == syncToggle) {
				// Sync cannot stay on without page start times.
				if(syncTimes == null || syncTimes.size() <= 0) {
					syncToggle.setChecked(false);
					Toast.makeText(NoteUnitSubActivity.this, getString(R.string.not_setting), Toast.LENGTH_SHORT).show();
				}
			}
        }
    };
    
    /**
     * onProgressChanged fires both for user drags and for the update thread's setProgress, so
     * playback turns pages in either case. onStopTrackingTouch seeks to the released position in
     * milliseconds and then lets onSyncPosition act again.
     */
    private OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try{
				int currentPosition = seekBar.getProgress();
				mediaPlayer.seekTo(currentPosition);
				seeking = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seeking = true;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			try {
				seekToPage(progress / 1000);
				
				positionText.setText(mediaPlayer.formatTime(progress / 1000));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
    
    
    // Filter to find image files only
  	public class ImageFileFilter implements FileFilter {
  		/**
  		 * Each entry is tested against the lowercased file name as a suffix. Example: "PAGE01.JPG"
  		 * is accepted through "jpg".
  		 */
  		private final String[] extensions = new String[]{
  				"jpg", "png", "gif","jpeg","JPEG","PNG"
  		};

  		@Override
  		public boolean accept(File file) {
  			for (String extension : extensions) {
  				if (file.getName().toLowerCase().endsWith(extension)) {
  					return true;
  				}
  			}
  			return false;
  		}
  	}
  	
  	/**
  	 * Only the ringing state does anything: it pauses a loaded, playing player. Nothing resumes
  	 * playback when the call ends.
  	 */
  	public class PhoneCallListener extends PhoneStateListener {
    	NoteUnitSubActivity activity;
    	
    	PhoneCallListener(NoteUnitSubActivity activity) {
    		this.activity = activity;
    	}
    	
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if(mediaPlayer != null && mediaPlayer.loading && mediaPlayer.mediaPlayer.isPlaying()) {
					mediaPlayer.mediaPlayer.pause();
				}
				break;
			default:
				break;
			}
		}
    }
    
    /**
     * onDestroy unregisters this listener with LISTEN_NONE.
     */
    public void listenForCalls() {
    	phoneCallListener = new PhoneCallListener(NoteUnitSubActivity.this);
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		tm.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    
    public boolean playLogSent = false;
    
    /**
     * Reports playback once per screen instance. The flag is set only when the response header's
     * result_code is "200". A null or empty response returns without setting it, and any exception
     * clears it, so the next press of play sends the log again.
     */
    public void sendPlayLog() {
    	
    	if(playLogSent)
    		return;

        final String subjectCode = noteUnit.subjectCode;
        final String lectureId = noteUnit.lecture_id;
        final String publisherCode = noteUnit.publisherCode;
        final String unitId = noteUnit.unit_id;
        
        ServerApi.getInstance().requestNoteLog(LoginManager.getInstance().getUserInfo(), subjectCode, lectureId, publisherCode, unitId, "2", new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// 성공시 보내짐
					if(msg == null || msg.obj.equals("")) {
						return;
					}

					HeaderInfo headerInfo = new HeaderInfo();
					headerInfo = headerInfo.getHeaderInfo(msg.obj.toString());

					if(headerInfo.result_code.equals("200")) {
						playLogSent = true;
					}
				} catch (Exception e) {
					playLogSent = false;
				}
			}
		});
    }
	
	/**
	 * A new background thread is started on each play. Once a second while the player is playing,
	 * it posts position, duration and seek-bar updates to the UI thread. The thread ends once a
	 * check finds the player paused, stopped, or nulled by onDestroy.
	 */
	public void startProgressUpdates() {
        Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                while(mediaPlayer.mediaPlayer != null && mediaPlayer.mediaPlayer.isPlaying()) {
	                try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
	                runOnUiThread (new Runnable() {
	                    @Override
	                    public void run() {
	                    	positionText.setText(mediaPlayer.getPositionText());
	                    	durationText.setText(mediaPlayer.getDurationText());
	                    	seekBar.setProgress(mediaPlayer.getCurrentPosition());
	                    }
	                });
                }
            }
        };
        Thread thread = new Thread(progressUpdater);
        thread.start();
    }

	// An alert with only a confirm button, which closes the screen.
	private void showClosingAlert(int messageId) {
		// Used when the screen cannot continue. Confirming is the only way out, and it finishes
		// the activity.
		alertDialog = new AlertPopupDialog(this, "", getString(messageId), getString(R.string.confirm), null);
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.cancelButton.setVisibility(View.GONE);
		alertDialog.okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				finish();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.act_note_sub_imageview);
		// The activity is added to ActivityStack.activities before any early return below.
		ActivityStack.activities.add(NoteUnitSubActivity.this);


        String state = Environment.getExternalStorageState();
        // Returns before initViews, so the views and mediaPlayer stay null. onResume, onStop and
        // onDestroy check mediaPlayer for null before using it.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
        	showClosingAlert(R.string.sdcard_not_access);
			
			 return;
        }
		
		Intent actIntent = getIntent();
		if(actIntent != null) {
			sampleMode = actIntent.getBooleanExtra("SAMPLE_NOTE", false);
			callPath = actIntent.getStringExtra("CALL_PATH");
		}

		
		initViews(savedInstanceState);
		
		String sync_data = "";
		// Sample notes cannot be bookmarked, so the favorite button is hidden for them.
		if(sampleMode) {
			favoriteButton.setVisibility(View.INVISIBLE);
			sampleNote = AppSession.getInstance().getSampleNoteInfo();
			if(sampleNote == null) {
				showClosingAlert(R.string.not_info_retry);
				return;
			}
			unitNameText.setText(sampleNote.unit_name);
			sync_data = sampleNote.sync_data;
		} else {
			favoriteButton.setVisibility(View.VISIBLE);
			noteUnit = AppSession.getInstance().getNoteUnitItem();
			if(noteUnit == null) {
				showClosingAlert(R.string.not_info_retry);
				 return;
			}
			
			unitNameText.setText(noteUnit.getUnit_name());
			sync_data = noteUnit.getSync_data();
		}
		
		// Sync times are parsed before loadNote, so they are already there when pages appear and
		// the user turns sync on.
		parseSyncTimes(sync_data);
		
		loadNote(this, true);
		
		// mp3플레이어 초기화
		mediaPlayer = new MediaPlayerHelper();
		
		// 전화 수신 리스너 등록
		listenForCalls();
		
		Logger.log("NoteUnitSubActivity");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters the call listener so it stops receiving call states after the screen is
		// gone.
		if(phoneCallListener != null) {
			((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
		}
		if(mediaPlayer != null && mediaPlayer.loading) {
			if(mediaPlayer.mediaPlayer != null) {
				// Marking it unloaded keeps onResume and the call listener from using the released
				// player.
				mediaPlayer.mediaPlayer.stop();
				mediaPlayer.mediaPlayer.release();
				mediaPlayer.mediaPlayer = null;
				mediaPlayer.loading = false;
			}
		}
	}
	
	/**
	 * Any player that is loaded but not playing is restarted on return. That includes one the user
	 * had paused, and the toggle is set to its playing state to match.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(mediaPlayer != null && mediaPlayer.loading) {
			
			if(mediaPlayer.mediaPlayer.isPlaying() == false) {
				// Started before the update loop, which ends as soon as it finds the player idle.
				mediaPlayer.mediaPlayer.start();
				startProgressUpdates();
				if(playPauseToggle != null) {
					playPauseToggle.setChecked(false);
				}
			}
		}
	}
	
	/**
	 * Pauses playback when the screen is no longer visible. onResume starts it again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if(mediaPlayer != null && mediaPlayer.loading && mediaPlayer.mediaPlayer != null) {
			if(mediaPlayer.mediaPlayer.isPlaying()) {
				mediaPlayer.mediaPlayer.pause();
			}
		}
	}

}
