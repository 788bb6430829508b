/*
 * Adapts JSch's SftpProgressMonitor callbacks into whole-percent updates for a Consumer. JSch
 * calls init once with the expected byte count, count for each chunk moved, and end when done.
 * count works out a clamped percentage and calls the callback only when that whole number changes,
 * which keeps the number of UI updates small; end always reports 100.
 */
package com.jediterm.sftp;

import com.jcraft.jsch.SftpProgressMonitor;

import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferProgressMonitor implements SftpProgressMonitor {
    
    private static final Logger LOG = LoggerFactory.getLogger(FileTransferProgressMonitor.class);
    private long totalSize;
    private long transferredSize;
    private String fileName;
    private Consumer<Integer> progressCallback;
    /**
     * Remembers the last percent sent, so repeated chunks within the same percent do not call the
     * callback again.
     */
    private int lastPercent;
    
    public FileTransferProgressMonitor(String fileName, long totalSize, Consumer<Integer> progressCallback) {
        this.fileName = fileName;
        this.totalSize = totalSize;
        this.transferredSize = 0;
        this.progressCallback = progressCallback;
        this.lastPercent = 0;
    }
    
    @Override
    public void init(int op, String src, String dest, long max) {
        LOG.info("init() 被调用: op={}, src={}, dest={}, max={}", op, src, dest, max);
        // The size JSch reports replaces the one from the constructor, and the counters reset, so
        // one monitor can be reused for another transfer.
        totalSize = max;
        transferredSize = 0;
        lastPercent = 0;
        if (progressCallback != null) {
            progressCallback.accept(0);
        }
    }
    
    @Override
    public boolean count(long count) {
        transferredSize += count;
        LOG.debug("count() 被调用: count={}, transferredSize={}, totalSize={}", count, transferredSize, totalSize);
        int percent = 0;
        
        // A total of zero or less leaves percent at 0, which avoids dividing by zero on empty
        // files.
        if (totalSize > 0) {
            percent = (int) ((transferredSize * 100) / totalSize);
            // Clamped to 0 to 100 in case more bytes arrive than expected; for example 512 of 2048
            // bytes gives 25.
            percent = Math.max(0, Math.min(100, percent));
        }
        
        // The callback runs on JSch's thread; an exception it throws is logged so it cannot break
        // the transfer.
        if (percent != lastPercent && progressCallback != null) {
            lastPercent = percent;
            LOG.debug("更新进度: {}%", percent);
            try {
                progressCallback.accept(percent);
            } catch (Exception e) {
                LOG.error("更新进度失败: {}", e.getMessage(), e);
            }
        }
        
        // Returning true tells JSch to keep going; this monitor never stops a transfer itself.
        return true;
    }
    
    @Override
    public void end() {
        LOG.info("end() 被调用: fileName={}, transferredSize={}, totalSize={}", fileName, transferredSize, totalSize);
        // The final 100 is posted to the event dispatch thread, so it arrives after any earlier
        // percent updates already queued there.
        if (progressCallback != null) {
            // 传输完成，设置为100%（在EDT中更新）
            SwingUtilities.invokeLater(() -> {
                try {
                    progressCallback.accept(100);
                } catch (Exception e) {
                    LOG.error("更新最终进度失败: {}", e.getMessage(), e);
                }
            });
        }
    }
    
    public long getTransferredSize() {
        return transferredSize;
    }
    
    public long getTotalSize() {
        return totalSize;
    }
}
