/*
 * Keeps the ordered list of animation frames (Slide objects), the selected frame and the anchor
 * bindings between objects, and runs playback, saving, loading, export upload and voice recording
 * on top of them. The slides list is static, so every instance shares it, while the current slide,
 * playback flags and file names belong to each instance. bindCanvas and setSlideBox must run
 * before any method that creates slides, because each new Slide receives the canvas and scroll
 * pane and is added to the slide box. Playback starts with play(true, …), then play and playNext
 * advance frame by frame by calling play again, and shouldContinuePlayback decides when to stop,
 * ending screen capture through finishCapture. Saving writes the frames as JSON with Jackson and
 * may upload them, and exportMovie uploads the capture file that a recorded looping playback left
 * in filePath.
 */
package com.jalderel.animation.slide;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.AudioRecordingService;
import com.gluonhq.charm.down.plugins.AudioService;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Alert;
import com.gluonhq.charm.glisten.control.Toast;

import i18n.Messages;
import app.anchor.AnchorType;
import app.paint.ops.PaintOp;
import canvas.CanvasHandler;
import network.NetworkClient;
import api.ResponseCallback;
import api.ResponseCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * 作图容器类
 */ 
public class SlideContainer extends BorderPane implements CanvasHandler
{
	//画板对象
	private AnchorPane canvas;
	//画板的滚动面板
	private ScrollPane scrollPane;
	//所有的帧对象列表
	private static final List<Slide> slides = new ArrayList<>();
	//当前帧对象
	private Slide currentSlide;	
	//所有的帧面板图片
	private HBox slideBox;
	/**
	 * Non-null only from the start of a looping, recorded playback until finishCapture stops it
	 * and stores its output path in filePath.
	 */
	private ScreenCapture screenCapture = null;
	private final ResourceBundle resources = Messages.getBundle();
	/**
	 * Set when a first play call starts and cleared when playback ends, so a second start while
	 * playing returns early.
	 */
	private boolean playing = false;
	/**
	 * Set only by stopPlay and read by shouldContinuePlayback, which clears it again when it stops
	 * playback.
	 */
	private boolean stopRequested = false;// 回放是否需要中断
		//是否循环播放课件
		private boolean loopPlayback = false;
		/**
		 * Counts continuations allowed by shouldContinuePlayback; once it passes 30, playback is
		 * stopped and the count resets to 0.
		 */
		private int recursionCount = 0;// 回放递归兜底，最大计数
		//所有的动画绑定关系
		private Set<AnchorBindDto> bindings = new HashSet<>();
	//课件当前保存到文件的名称
	private String fileName = null;
	//课件录屏文件路径
	private String filePath = null;
	//课件画板缩放比例
	private double scaleX;
	/**
	 * A scale of 0.0 means unset and is treated as 1.0 both when saving and when applying the
	 * scale to the canvas.
	 */
	private double scaleY;
	//录音文件的监听，每次录音替换上一次的
	private ListChangeListener<String> voiceListener = c -> {};
		
		
	/**
	 * 绑定画板容器对象和滚动面板
	 * @param theCanvas 画板容器对象
	 * @param scrollPane 滚动面板
	 */
	public final void bindCanvas(final AnchorPane theCanvas, final ScrollPane scrollPane) {	
		// Every Slide created later receives these two objects, so this must be called before
		// addSlide, newProject or loadProject.
		this.canvas = theCanvas;
		this.scrollPane = scrollPane;
		
		//打开Charm Down的debug开关
		System.setProperty("com.gluonhq.charm.down.debug", "true");
	}	

	/**
	 * 设置帧面板容器对象
	 * @param hbox 帧面板容器对象
	 */
	public final void setSlideBox(final HBox hbox) {
		// addSlide, deleteSlide, loadProject and newProject add or remove children of this box, so
		// it must be set first.
		this.slideBox = hbox;
	}
	
	/**
	 * 注册操作对象
	 * @param changeId 操作ID
	 * @param type 操作类型
	 */
	@Override
	public final void registerObject(String changeId, PaintOp type) {
		//当前帧刷新
		this.currentSlide.refresh();
	}
	
	/**
	 * 绑定对象锚点
	 */
	@Override
	public final void bindAnchors(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType) {
		// Enum values are stored by name so the binding serializes as plain strings when
		// saveProject writes the set.
		this.bindings.add(new AnchorBindDto(sourceId, sourceType.name(), targetId, targetType.name()));
	}
	
	/**
	 * 获取当前动画绑定关系
	 * @return 所有锚点绑定关系
	 */
	@Override
	public final Set<AnchorBindDto> getAnchorBindings() {
		// Returns the field itself rather than a copy, so changes made by the caller also change
		// what saveProject writes.
		return this.bindings;
	}
	
	/**
	 * 新建帧对象并设为当前帧
	 * @return 新建的帧对象
	 */
	@Override
	public final Slide addSlide() {
		//当前选择的slide对象（视角、操作的图片、id等信息）
		final Slide slide = new Slide(this, this.canvas, this.scrollPane);
		//记录当前视角
		slide.setScrollPosition(this.scrollPane.getVvalue(), this.scrollPane.getHvalue());
		//创建帧面板的图片UI
		this.slideBox.getChildren().add(slide);
		//增加新创建的帧对象到帧集合
		slides.add(slide);
		//设为当前帧
		this.selectSlide(slide, false);
		// Refreshes the new slide after selectSlide has made it current.
		slide.refresh();
		
		return slide;
	}
	
	/**
	 * 删除当前帧
	 */
	@Override
	public final void deleteCurrentSlide() {
		if(this.currentSlide != null) {
			this.deleteSlide(this.currentSlide);
		}
	}
	
	/**
	 * Keeps at least one slide. The neighbour to select is the following slide, or the previous
	 * one when the last slide is deleted.
	 */
	@Override
	public final void deleteSlide(Slide slide) {
		//少于两张帧不做删除
		if(slides.size() <= 1) {
			// With only one slide left, nothing is removed and the selection is unchanged.
			return;
		}
		
		Slide nextSlide = null;
		int pos;
		// With slides [A, B, C], deleting A or C both select B. For a slide not in the list, pos
		// is -1, nextSlide stays null, and selectSlide(null, true) leaves no slide current.
		if((pos = slides.indexOf(slide)) != -1 && pos < slides.size() - 1) {
			nextSlide = slides.get(pos + 1);
		} else if(pos == slides.size() - 1) {
			nextSlide = slides.get(pos - 1);
		}
		
		//删除所选画板对象
		slides.remove(slide);
		//删除所选帧画板UI
		this.slideBox.getChildren().remove(slide);
		//选中相邻的帧
		this.selectSlide(nextSlide, true);
	}

	/**
	 * 追加帧画板
	 */
	public final void appendSlide() {
		// Same as addSlide, except that the new slide is not returned.
		this.addSlide();
	}
	
	/**
	 * 插入帧画板
	 * @param slide 帧画板
	 * @param reload 是否重新绘制画板对象（移除和新增）
	 */
	@Override
	public final void selectSlide(Slide slide, boolean reload) {
		//当前帧对象
		this.currentSlide = slide;
		// Each slide is told whether it is the selected one, and the reload flag is passed to all
		// of them.
		for (Slide s : slides) {
			//帧对象之间的切换根据操作对象（重新加载、不重新加载）
			s.select(s == slide, reload);
		}
	}
	
	/**
	 * 帧面板动画设置（开始播放动画）
	 * @param first 是否帧的翻页动画
	 * @param loop 是否循环播放课件
	 * @param screencapture 是否录屏
	 */
	@Override
	public final void play(boolean first, boolean loop, boolean screencapture) {
	    // Audio is optional; when the service is missing, voice playback is skipped but the
	    // animation still runs.
	    final AudioService audio = Services.get(AudioService.class).isPresent() ? Services.get(AudioService.class).get() : null;
	    // 如果课件是循环播放，则可以循环播放所有课件		
		if(loop && slides.size() > 0) {
			// 跳转到第一帧
			this.selectSlide(slides.get(0), true);
		}
		
		if (first) {
			// A repeated start while playing returns here, though with loop set the first slide
			// has already been reselected above.
			if (playing) return;
			stopRequested = false;
			this.loopPlayback = loop;
			playing = true;
			// 录屏
			if (loop && screencapture) {
				// Capture only starts when the project has a saved file name, because
				// getExportName returns null otherwise.
				this.screenCapture = new ScreenCapture();
				if(fileName != null && !fileName.trim().equals("")) {
					this.screenCapture.start(getExportName(), canvas, scrollPane);
				} 
			}
		}

		// Stops the previous frame's voice before the next frame's voice can begin.
		if (audio != null) {
			audio.stopPlay();
		}
		
		Slide nextSlide = null;
		// On the first call the target is the current slide itself; later calls target the slide
		// after it, and the target is null at the last slide.
		if (first) {
			nextSlide = this.currentSlide;
		} else {
			int pos;
			if((pos = slides.indexOf(this.currentSlide)) != -1 && pos < slides.size() - 1) {
				nextSlide = slides.get(pos + 1);
			}
		}
		
		// The ensureVoiceFile(false) call acts as a check, and the name from ensureVoiceFile(true)
		// is resolved against the application root directory.
		if(nextSlide != null && audio != null && nextSlide.ensureVoiceFile(false) != null) {
			String fileName;
			if ((fileName = nextSlide.ensureVoiceFile(true)) != null) {
				File file = new File(AnimationApplication.getRootDir(), fileName);
				audio.startPlay(file);
			}
		}		

		// 初次时，直接绘制动画,以达到动画播放结束时的状态
		if (first) {
			// The first frame is shown directly rather than animated, since there is no earlier
			// frame to animate from.
			this.currentSlide.restoreView(this.scrollPane);
		} else if(nextSlide != null) {
			this.currentSlide.animateTo(nextSlide, scrollPane);
		// 最后一页停止录屏
		} else {
			// Reached at the last slide; capture ends here even if looping continues.
			finishCapture();
			// first is false on this path, so playback continues only when looping, not stopped,
			// and within the count limit.
			if (!shouldContinuePlayback(first)) return;
			// 当前页为最后一页，回放自动跳转至第一页
			playing = false;
			// Selecting slide 0 and calling play(false, …) animates from slide 0 to slide 1. With
			// 3 slides, the loop goes 0→1→2, then restarts. With a single slide there is no next
			// slide, so this branch repeats until the count passes 30 and stops.
			this.selectSlide(slides.get(0), true);
			play(false, false, false);
			// Undoes this call's increment after the nested play returns; the guard keeps the
			// count at 0 when the nested call already reset it.
			if (recursionCount > 0) recursionCount --;
		}
	}
	
	/**
	 * Advances playback one step. It is the same as the end-of-list branch of play, but it can
	 * also move the selection forward before animating.
	 */
	@Override
	public final void playNext(boolean first) {
		int pos;
		if((pos = slides.indexOf(this.currentSlide)) != -1 && pos < slides.size() - 1) {
			if (!first) {
				// When first is true the selection is not moved, so play animates from the current
				// slide to the one after it.
				this.selectSlide(slides.get(pos + 1), true);
			}
			// With first true the step goes ahead even without looping; it only stops on a stop
			// request or once the count passes 30.
			if (!shouldContinuePlayback(first)) return;
			play(false, false, false);
			if (recursionCount > 0) recursionCount --;
		} else {
			// Same wrap-around as the last-slide branch in play: capture ends, then playback
			// restarts from slide 0 if allowed.
			finishCapture();
			if (!shouldContinuePlayback(first)) return;
			// 当前页为最后一页，回放自动跳转至第一页
			playing = false;
			this.selectSlide(slides.get(0), true);
			play(false, false, false);
			if (recursionCount > 0) recursionCount --;
		}
	}
	
	/**
	 * Continues only when no stop was requested, the call is a first step or looping is on, and
	 * the count is at most 30. Otherwise it resets every playback flag and ends capture.
	 */
	private boolean shouldContinuePlayback(boolean first) {
		// 如果未要求中断，并且（是初次回放或者循环回放）
		if (!stopRequested && (first || loopPlayback) && recursionCount <= 30) {
			// The limit check uses the count before this increment, so up to 31 continuations are
			// allowed in a row.
			recursionCount ++;
			return true;
		} else {
			// Clearing stopRequested here means a stop request is used once and does not block the
			// next playback.
			playing = false;
			stopRequested = false;
			loopPlayback = false;
			recursionCount = 0;
			finishCapture();
			return false;
		}
	}
	
	/**
	 * Setting screenCapture to null afterwards makes repeated calls do nothing, so the several
	 * stop paths can all call this.
	 */
	private void finishCapture() {
		// 如果当前循环播放开启录屏功能，则停止录屏
		if (this.screenCapture != null) {
			this.screenCapture.stop();
			// exportMovie later uploads the file at this path.
			this.filePath = this.screenCapture.getOutputPath();
			this.screenCapture = null;
		}
	}
	
	/**
	 * 保存课件
	 * @param name 课件名称
	 * @param file 保存的文件
	 * @return 是否保存成功
	 */
	public final boolean saveProject(final String name, final File file) {
		// The file name and window title change before writing, so they stay changed even if the
		// write then fails.
		try
		{
			//设置课件文件名称
			this.fileName = file.getName();
			// Assumes this node is in a scene whose window is a Stage.
			Stage stage = (Stage) this.getScene().getWindow();
			stage.setTitle(file.getName() + " - " + this.resources.getString("drawer.head.title"));
			
			List<SlideDto> slideDtos = new ArrayList<>();
			for (Slide slide : slides) {
				// Only slides for which hasChildren() is true are saved.
				if(slide.hasChildren()) {
					slideDtos.add(slide.getSlideDto());
				}
			}
			MicroPaintDto microPaintDto = new MicroPaintDto(slideDtos);
			//课件画板对象缩放造成图片坐标位置变化
			microPaintDto.setScaleX(this.scaleX == 0.0 ? 1.0 : this.scaleX);
			microPaintDto.setScaleY(this.scaleY == 0.0 ? 1.0 : this.scaleY);
			microPaintDto.setBindings(this.bindings);
			
			// save the files locally
			final ObjectMapper xmlMapper = new ObjectMapper();
		    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    xmlMapper.writeValue(baos, microPaintDto);
		    //保存课件本地文件
			try (FileWriter out = new FileWriter(file, false)) {
				// The JSON text is written with the platform default charset, and the file is
				// overwritten rather than appended.
				out.write(baos.toString());
			}
			
			byte[] thumbnails;
			// Upload happens only when the current slide yields a non-empty thumbnail. The file
			// just written is read back as the upload body.
			if((thumbnails = this.currentSlide.getThumbnailBytes()) != null && thumbnails.length > 0) {
				byte[] ffxml = Slide.readStream(new FileInputStream(file));
				NetworkClient.init();
		        // Upload outcome is reported only by toasts; NOTLOGIN also switches to the "home"
		        // view.
		        NetworkClient.upload(name, ffxml, thumbnails, response ->{
		    		if(response == null) {		    			
		    			new Toast(resources.getString("response.fail.null")).show();
		    		} else if(response.getCode() == ResponseCode.FAIL) {
		    			new Toast(response.getMessage()).show();
		    		} else if(response.getCode() == ResponseCode.NOTLOGIN) {
		    			MobileApplication.getInstance().switchView("home");
		    			new Toast(resources.getString("response.fail.notlogin")).show();
		    		} else {
		    			new Toast(resources.getString("response.success.saveanimation")).show();
			    	}
		    	});
			}
			
			// The return value reflects only the local write, not the upload result.
			return true;
		}
		catch (IOException ex)
		{
			// A failure in writing, or in reading the file back for upload, returns false.
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 加载课件
	 * @param file 课件文件
	 */
	public final void loadProject(File file) {
		try
		{
			// 读取文件内容
		    try (FileReader in = new FileReader(file)){
		      // Reads the whole file in 8192-character chunks until read returns -1.
		      final char[] arr = new char[0x2000];
		      final StringBuilder buf = new StringBuilder();
		      int numRead=0;
		      while ((numRead = in.read(arr)) >= 0) {
		        buf.append(arr, 0, numRead);
		      }
			
				//课件文件转换成动画对象
				final MicroPaintDto microPaint = new ObjectMapper().readValue(buf.toString().getBytes(), MicroPaintDto.class);
				//设置课件文件名称
				this.fileName = file.getName();
				// A loaded project has no capture file yet, so exportMovie refuses until a new
				// recorded playback runs.
				this.filePath = null;
				Stage stage = (Stage) this.getScene().getWindow();
				stage.setTitle(file.getName() + " - " + this.resources.getString("drawer.head.title"));
				//清空帧面板
				this.slideBox.getChildren().clear();
				//清空帧面板对象集合
				slides.clear();
				
				// Saved slides are rebuilt in file order, and each is selected as it is added, so
				// the last one ends up current. Existing slides are cleared only after parsing
				// succeeds, so a read or JSON error leaves them as they were.
				this.bindings = microPaint.getBindings();
				//循环每帧动画
				for (SlideDto slideDto : microPaint.getSlides()) {
					//创建新的帧对象
					final Slide newSlide = new Slide(this, this.canvas, this.scrollPane);	
					//设置动画节点
					newSlide.setChildren(slideDto.getChildren());
					//设置动画播放时间
					newSlide.setDuration(slideDto.getDuration());
					//设置语音文件
					newSlide.setVoiceFileName(slideDto.getVoiceFileName());
					//设置视角
					newSlide.setScrollPosition(slideDto.getVvalue(), slideDto.getHvalue());
					//设置非播放模式的缩略显示顺序
					newSlide.setSubAnimationTimes(slideDto.getSubAnimationTimes());
					//添加帧面板UI
					this.slideBox.getChildren().add(newSlide);
					//加入帧对象集合
					slides.add(newSlide);
					//设置帧对象
					this.selectSlide(newSlide, true);
				}
				
				//设置画板缩放比例
				this.scaleX = microPaint.getScaleX();
				this.scaleY = microPaint.getScaleY();
				// The fields keep a stored 0.0, but the canvas gets 1.0, and saving also writes
				// 1.0.
				canvas.setScaleX(this.scaleX == 0.0 ? 1.0 : this.scaleX);
				canvas.setScaleY(this.scaleY == 0.0 ? 1.0 : this.scaleY);
				this.bindings = microPaint.getBindings();
		    }			
		} catch (IOException ex)
		{
			// Jackson's parse errors are IOExceptions too, so malformed files end here with a
			// toast.
			ex.printStackTrace();
			new Toast("打开失败：" + file.getName()).show();
		}
	}
	
	/**
	 * 新建课件
	 */
	public final void newProject() {
		this.fileName = null;
		this.filePath = null;
		Stage stage = (Stage) this.getScene().getWindow();
		stage.setTitle(this.resources.getString("drawer.head.title"));
		//清空帧面板
		this.slideBox.getChildren().clear();
		//清空帧面板对象集合
		slides.clear();
		// Clears the set in place, which after a load is the set taken from the loaded file.
		this.bindings.clear();
		//当前选择的slide对象（视角、操作的图片、id等信息）
		final Slide slide = new Slide(this, this.canvas, this.scrollPane);	
		//记录当前视角
		slide.setScrollPosition(this.scrollPane.getVvalue(), this.scrollPane.getHvalue());
		//创建帧面板的图片UI
		this.slideBox.getChildren().add(slide);
		//增加新创建的帧对象到帧集合
		slides.add(slide);
		//设为当前帧
		this.selectSlide(slide, true);
	}
	
	/**
	 * 导出影片接口
	 * @return 	true--成功	false--失败
	 */
	public final boolean exportMovie() {
		// Export needs both a capture file from a recorded playback and a saved project name.
		if(this.filePath == null || this.filePath.trim().equals("") || this.fileName == null || this.fileName.trim().equals("")) {
			Alert alert = new Alert(javafx.scene.control.Alert.AlertType.ERROR, this.resources.getString("dialog.export.noimages"));
			alert.showAndWait();
			return false;
		}
		// One entry per slide, in slide order. A slide without a voice contributes its duration
		// plus ".zero", so a getDurationMillis() of 2500 gives "2500.zero".
		final ArrayList<String> voices = new ArrayList<>();
		for (Slide slide : slides) {
			if(slide.ensureVoiceFile(false) == null) {
				voices.add(slide.getDurationMillis() + ".zero");
				continue;
			}
			String path;
			// A null or blank resolved voice path also falls back to the duration placeholder.
			if ((path = slide.ensureVoiceFile(true)) != null && !path.trim().equals("")) voices.add(path);
			else voices.add(slide.getDurationMillis() + ".zero");
		}
		try { 
			// On success the data string decides the message: "1" is exported, "-1" means the
			// animation belongs to someone else, and anything else is a failure.
			ResponseCallback<String> callback = response -> {
	    		if(response == null) {		    			
	    			new Toast(resources.getString("response.fail.null")).show();
	    		} else if(response.getCode() == ResponseCode.FAIL) {
	    			new Toast(response.getMessage()).show();
	    		} else if(response.getCode() == ResponseCode.NOTLOGIN) {
	    			MobileApplication.getInstance().switchView("home");
	    			new Toast(resources.getString("response.fail.notlogin")).show();
	    		} else {
	    			if(response.getData() == null) {
	    				new Toast(resources.getString("response.fail.null")).show();
	    			}
	    			else if(response.getData().equals("1"))
	    				new Toast("导出成功，请到首页下载视频").show();
	    			else if(response.getData().equals("-1"))
	    				new Toast("导出失败，您不能导出别人的动画").show();
	    			else
	    				new Toast("导出失败，请重试").show();
		    	}
	    	};
	    	//上传录屏文件及语音文件名称到服务器
	    	byte[] data = Slide.readStream(new FileInputStream(this.filePath));
	    	// Files larger than 4 MiB (4,194,304 bytes) are uploaded as a File, and smaller ones
	    	// as the bytes already read.
	    	if(data.length > 4 * 1024 *1024) {
	    		System.out.println("cap file size: " + data.length);
	    		NetworkClient.init();
	    		NetworkClient.upload(new File(this.filePath), getExportName(), voices, callback);
	    	} else {
	    		NetworkClient.init();
	    		NetworkClient.upload(getExportName(), data, voices, callback);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a missing capture file, is shown as a toast and returns
			// false.
			new Toast("导出失败" + e.getMessage()).show();
			return false;
		}    
		// true means the upload was issued; the server's answer arrives only through the callback.
		return true;
	}

	/**
	 * 设置帧播放时间
	 * @param duration 播放时间间隔
	 */
	@Override
	public final void setDuration(double duration) {
		//当前帧的播放时间
		if(this.currentSlide != null) {
			this.currentSlide.setDuration(duration);
		}
	}

	/**
	 * 获取帧的播放间隔
	 */
	@Override
	public final double getDuration() {
		// Falls back to 2.0 when there is no current slide or its duration is 0.0.
		if(this.currentSlide != null && this.currentSlide.getDuration() != 0.0) {
			return this.currentSlide.getDuration();
		}
		
		return 2.0;
	}
	
	/**
	 * 记录当前帧的视角
	 */
	@Override
	public final void setScrollPosition(double vvalue, double hvalue) {
		if(this.currentSlide != null) {
			this.currentSlide.setScrollPosition(vvalue, hvalue);
		}
	}

	/**
	 * 录音开始接口
	 */
	@Override
	public final void startRecord() {
		// Android and desktop use AudioService; other platforms use AudioRecordingService below.
		System.out.println("start to record voice");
		if(this.currentSlide != null) {
			if(Platform.isAndroid() || Platform.isDesktop()) {
				final AudioService audio = Services.get(AudioService.class).isPresent() ? Services.get(AudioService.class).get() : null;
				if(audio == null) {
					return;
				}
				// The millisecond timestamp names the .wav file, and it is set on the slide before
				// recording starts.
				String fileName = System.currentTimeMillis() + ".wav";
				this.currentSlide.setVoiceFileName(fileName);
				File file = new File(AnimationApplication.getRootDir(), fileName);
				audio.startRecord(file);
				
				if(Platform.isDesktop()) {
					// The previous listener is removed first, so only one listener is ever
					// attached to the chunk list.
					audio.getAudioChunkFiles().removeListener(this.voiceListener);
					this.voiceListener = (ListChangeListener.Change<? extends String> c) -> {
						while (c.next()) {
							if (c.wasAdded()) {			
								for (String localFile : c.getAddedSubList()) {
									File desktopFile = new File(AnimationApplication.getRootDir(), localFile);
									// The duration goes to whichever slide is current when the
									// callback runs, and the toast is moved to the JavaFX
									// application thread.
									currentSlide.loadVoiceDuration(localFile, duration ->{
										this.currentSlide.setDuration(duration);
										javafx.application.Platform.runLater(() ->{
											new Toast(resources.getString("dialog.recordDuration.text") + this.currentSlide.getDuration() + resources.getString("dialog.recordDuration.second")).show();
										});
									});
								}
							}
						}
					};
					audio.getAudioChunkFiles().addListener(this.voiceListener);
				}
				// Returning here keeps Android and desktop from also starting
				// AudioRecordingService.
				return;
			}
			
			// Clears the recording folder first. Each new chunk is then moved into the root
			// directory, and its duration is loaded only if the rename succeeds.
			Services.get(AudioRecordingService.class).ifPresent(audio -> {
			    // initially clear the audio folder
			    audio.clearAudioFolder();

			    audio.getAudioChunkFiles().removeListener(this.voiceListener);
			    this.voiceListener = (ListChangeListener.Change<? extends String> c) -> {
					while (c.next()) {
						if (c.wasAdded()) {			
							for (String localFile : c.getAddedSubList()) {
								// 将录音文件移动到根目录
								File tempFile = new File(audio.getAudioFolder(), localFile);
								File permanentFile = new File(AnimationApplication.getRootDir(), localFile);
								// A failed rename skips the file silently, leaving the slide's
								// duration unchanged.
								if (tempFile.renameTo(permanentFile)) {
									// load duration
									currentSlide.loadVoiceDuration(localFile, duration ->{
										this.currentSlide.setDuration(duration);
										javafx.application.Platform.runLater(() ->{
											new Toast(resources.getString("dialog.recordDuration.text") + this.currentSlide.getDuration() + resources.getString("dialog.recordDuration.second")).show();
										});
									});
								}
							}
						}
					}
				};
			    audio.getAudioChunkFiles().addListener(this.voiceListener);
		        // Record 60 sec of 8KHz mono audio
		        audio.startRecording(8000f, 8, 1, 60);
			}); 
		}
	}

	/**
	 * 录音结束接口
	 */
	@Override
	public final void endRecord() {	
		System.out.println("end to record voice");
		//停止录制
		if(Platform.isAndroid() || Platform.isDesktop()) {
			final AudioService audio = Services.get(AudioService.class).isPresent() ? Services.get(AudioService.class).get() : null;
			if(audio == null) {
				return;
			}
			
			// On Android the duration is read only after recording ends, from the slide's voice
			// file when it exists.
			audio.endRecord();
			
			if(Platform.isAndroid()) {
				final File path = new File(AnimationApplication.getRootDir(), this.currentSlide.ensureVoiceFile(false));
				if(path.exists()) {
					this.currentSlide.loadVoiceDuration(this.currentSlide.ensureVoiceFile(false), duration ->{
						this.currentSlide.setDuration(duration);
						javafx.application.Platform.runLater(() ->{
							new Toast(resources.getString("dialog.recordDuration.text") + this.currentSlide.getDuration() + resources.getString("dialog.recordDuration.second")).show();
						});
					});
				}
			}
		
			return;
		}
		
		Services.get(AudioRecordingService.class).ifPresent(audio -> {
			// Stops only an active recording, so calling this when nothing is recording does
			// nothing.
			if (audio.recordingProperty().get()) {
				audio.stopRecording();
		    }
		});
	}

	/**
	 * 清空帧接口
	 */
	@Override
	public final void undo() {
		//清空当前帧的所有图片
		if(this.currentSlide != null) {
			this.currentSlide.undo();
		}
	}

	/**
	 * 刷新当前帧
	 */
	@Override
	public final void redo() {
		//刷新当前帧
		if(this.currentSlide != null) {
			this.currentSlide.redo();
		}
	}

	/**
	 * 图片编辑接口
	 * @param id 图片id
	 */
	@Override
	public final void recoverObject(String id) {
		//设置当前帧的图片编辑
		if(this.currentSlide != null) {
			this.currentSlide.recoverObject(id);
		}
	}

	/**
	 * 获取指定帧的上一帧
	 */
	@Override
	public final Slide getPreviousSlide(Slide slide) {
		int pos;
		// Returns null for the first slide and for a slide not in the list.
		if((pos = slides.indexOf(slide)) > 0) {
			return slides.get(pos - 1);
		}
		
		return null;
	}
	
	/**
	 * 停止播放
	 */
	@Override
	public final void stopPlay() {
		// Only sets a flag; the running animation is not interrupted, and playback stops at the
		// next shouldContinuePlayback check.
		stopRequested = true;	
	}
	
	// 加载语音文件
	@Override
	public final void loadVoice(File file) {
		// Only the file name is passed to the slide, and unlike recording, no toast is shown.
		this.currentSlide.loadVoiceDuration(file.getName(), duration ->{
			this.currentSlide.setDuration(duration);
		});
		
	}
	
	// 获取课件名
	public final String getFileName() {
		return this.fileName;
	}
	
	@Override
	public final void setSubAnimationTimes(int times) {
		//当前动画按照非播放模式时的显示顺序
		if(this.currentSlide != null) {
			this.currentSlide.setSubAnimationTimes(times);
		}
	}
	
	@Override
	public final int getSubAnimationTimes() {
		if(this.currentSlide != null && this.currentSlide.getSubAnimationTimes() != 0) {
			return this.currentSlide.getSubAnimationTimes();
		}
		
		// Falls back to 1 when there is no current slide or its value is 0.
		return 1;
	}

	
	// 设置缩放比
	public final void setScale(double x, double y) {
		// Stored only; saveProject writes these values, and a 0.0 is written as 1.0.
		this.scaleX = x;
		this.scaleY = y;
	}
	
	/**
	 * 取得导出文件名称（不含.ffxml）
	 * @return 导出文件名称，未保存时为null
	 */
	private String getExportName() {
		if(this.fileName == null || this.fileName.trim().equals("")) {
			return null;
		}
		
		// Removes every ".ffxml" in the name, so "lesson.ffxml" becomes "lesson".
		return this.fileName.replace(".ffxml", "");
	}
}
