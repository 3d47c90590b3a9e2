/*
 * Stand-in for the "ztranscode" plugin, the engine's media analysis (no transcoding). Its IPC call
 * createJob(DiskManagerFileInfo) gives a TranscodeJob whose analysis reads the start of the file and
 * takes duration, width and height from its AVI 'avih' header. It reads through the file's channel
 * (which for a stream copy starts the copy, and for a torrent waits for the pieces), or from the file
 * on disk when forced to or when the file has no channel.
 */
package standin.plugins;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.util.AEThread2;
import org.lanlelin.azureus2.plugins.Plugin;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.plugins.disk.DiskManagerChannel;
import org.lanlelin.azureus2.plugins.disk.DiskManagerFileInfo;
import org.lanlelin.azureus2.plugins.disk.DiskManagerRequest;
import org.lanlelin.azureus2.plugins.download.DownloadException;

import com.galderia.azureus.core.devices.TranscodeAnalysisListener;
import com.galderia.azureus.core.devices.TranscodeException;
import com.galderia.azureus.core.devices.TranscodeJob;
import com.galderia.azureus.core.devices.TranscodeProviderAnalysis;

public class TranscodePlugin implements Plugin {

	/** how much of the start of a file is read for its header */
	private static final int HEADER_BYTES = 4096;

	@Override
	public void initialize(PluginInterface pluginInterface) {
	}

	public TranscodeJob createJob(DiskManagerFileInfo file) {
		return new Job(file);
	}

	static class Job implements TranscodeJob {

		private final DiskManagerFileInfo file;
		private volatile boolean forceUsingFile;
		private volatile boolean removed;

		Job(DiskManagerFileInfo file) {
			this.file = file;
		}

		@Override
		public String getName() {
			return "analysis of " + file.getFile().getName();
		}

		@Override
		public DiskManagerFileInfo getFile() {
			return file;
		}

		@Override
		public void setForceUsingFile(boolean force) {
			forceUsingFile = force;
		}

		@Override
		public void removeForce() {
			removed = true;
		}

		@Override
		public void analyseNow(TranscodeAnalysisListener listener) {
			new AEThread2("ztranscode:" + file.getFile().getName()) {
				@Override
				public void run() {
					try {
						TranscodeProviderAnalysis analysis = analyse(header());
						listener.analysisComplete(Job.this, analysis);
					} catch (TranscodeException e) {
						listener.analysisFailed(Job.this, e);
					} catch (Exception e) {
						listener.analysisFailed(Job.this, new TranscodeException("analysis of " + file.getFile() + " failed", e));
					}
				}
			}.start();
		}

		/** The start of the file, once it is there. */
		private byte[] header() throws Exception {
			byte[] header = new byte[(int) Math.min(HEADER_BYTES, file.getLength())];
			DiskManagerChannel channel = null;
			if (!forceUsingFile) {
				try {
					channel = file.createChannel();
				} catch (DownloadException e) {
					// no channel: from the file
				}
			}
			while (channel != null && file.getDownloaded() < header.length && !channel.isDestroyed()) {
				if (removed) {
					throw new TranscodeException("the analysis was removed");
				}
				Thread.sleep(100);
			}
			if (channel == null) {
				try (RandomAccessFile raf = new RandomAccessFile(file.getFile(true), "r")) {
					raf.readFully(header);
				}
				return header;
			}
			Exception[] failure = {null};
			DiskManagerRequest request = channel.createRequest(() -> removed);
			request.setType(1);
			request.setOffset(0);
			request.setLength(header.length);
			request.addListener(event -> {
				if (event.getType() == 1) {
					event.getBuffer().toByteBuffer().get(header, (int) event.getOffset(), event.getLength());
				} else if (event.getType() == 2) {
					failure[0] = new TranscodeException("reading " + file.getFile() + " failed", event.getFailure());
				}
			});
			try {
				request.run();
			} finally {
				channel.destroy();
			}
			if (failure[0] != null) {
				throw failure[0];
			}
			return header;
		}

		/** Duration, width and height from the AVI main header. */
		private TranscodeProviderAnalysis analyse(byte[] header) throws TranscodeException {
			int at = new String(header, StandardCharsets.ISO_8859_1).indexOf("avih");
			if (!new String(header, 0, Math.min(4, header.length), StandardCharsets.ISO_8859_1).equals("RIFF") || at < 0
					|| at + 8 + 40 > header.length) {
				throw new TranscodeException("no AVI header in " + file.getFile());
			}
			ByteBuffer avih = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			long microsPerFrame = avih.getInt(at + 8) & 0xFFFFFFFFL;
			long frames = avih.getInt(at + 8 + 16) & 0xFFFFFFFFL;
			long width = avih.getInt(at + 8 + 32) & 0xFFFFFFFFL;
			long height = avih.getInt(at + 8 + 36) & 0xFFFFFFFFL;
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("duration_millis", microsPerFrame * frames / 1000);
			result.put("video_width", width);
			result.put("video_height", height);
			result.put("raw_info", "AVI: " + frames + " frames of " + microsPerFrame + " us, " + width + "x" + height);
			return new TranscodeProviderAnalysis() {

				@Override
				public long getLongProperty(int property) {
					Object value = result.get(property == PT_DURATION_MILLIS ? "duration_millis"
							: property == PT_VIDEO_WIDTH ? "video_width" : property == PT_VIDEO_HEIGHT ? "video_height" : "");
					return value == null ? 0 : (Long) value;
				}

				@Override
				public Map<String, Object> getResult() {
					return result;
				}
			};
		}
	}
}
