/*
 * Renders template queries into statement text through one FmHelper shared by all instances.
 * initFmHelper must run before any instance is built: it clears and recreates a temp directory
 * named after the holder's query hash, then binds the helper to it. Each constructor writes its
 * query's statement into that directory as a template file if none is there yet, and resolve
 * renders that file with the given bindings. A single lock guards both the helper setup and the
 * file writes.
 */
package bralabex.data.query;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import bralabex.core.templateengine.FmHelper;
import bralabex.core.util.ZFileUtils;

public class StatementResolver {
    
    private static volatile FmHelper fmHelper;
    private static final ReentrantLock lock = new ReentrantLock();
    
    public static void initFmHelper(TemplateQueriesHolder queriesHolder) {
        // Double-checked setup: the volatile field lets later callers skip the lock, and the check
        // under the lock stops a second thread from wiping a directory already in use.
        if (fmHelper == null) {
            lock.lock();
            try {
                if (fmHelper != null) {
                    return; // set meanwhile by another thread
                }
                // The name carries the hash of the loaded query ids, so a different set of ids
                // uses a different directory, and deleting it first drops files from an earlier
                // run with the same set.
                Path path =
                        ZFileUtils.getTempPath().resolve(new StringBuilder("bralabex.templateQueries.")
                                .append(queriesHolder.getQueriesHashCode()).toString());
                ZFileUtils.deleteQuietly(path);
                ZFileUtils.mkdirsIfNotExists(path);
                fmHelper = FmHelper.get(path);
            } finally {
                lock.unlock();
            }
        }
    }
    
    private final TemplateQuery query;
    
    public StatementResolver(TemplateQuery query) {
        this.query = query;
        writeTemplateFile();
    }
    
    private void writeTemplateFile() {
        Path targetPath = fmHelper.getEntryPath(query.getTemplateFileName());
        // Checked again under the lock so that two instances for one id do not both write. An
        // existing file is never overwritten, so a statement changed under the same id keeps its
        // old template until the directory is recreated.
        if (Files.notExists(targetPath)) {
            lock.lock();
            try {
                if (Files.notExists(targetPath)) {
                    ZFileUtils.writeString(query.getStatement(), targetPath);
                }
            } catch (Exception exception) {
                throw new IllegalStateException(new StringBuilder(
                        "failed to write ql[").append(query.getId())
                        .append("] to template directory").toString(), exception);
            } finally {
                lock.unlock();
            }
        }
    }
    
    public String resolve(Map<String, Object> bindings) {
        try {
            return fmHelper.genToString(bindings, query.getTemplateFileName());
        } catch (Exception exception) {
            throw new IllegalStateException(new StringBuilder("failed to resolve ")
                    .append(query).toString(), exception);
        }
    }
    
}
