/*
 * Turns calls on the sync engine into user-facing events by weaving AspectJ advice around ESync,
 * InboundProcessor and OutboundProcessor methods. Pointcuts bind the target object and the
 * arguments. The advice maps each join point to a direction (INBOUND or OUTBOUND), an action label
 * and a stage, works out the path and size to report, and passes an EDriveEvent to
 * EDrive.getEDrive() through createEvent. Document operations get STARTED and FINISHED events from
 * before/after pairs, and whole sync runs get them from around advice. Folder changes are reported
 * after the call, based on its Boolean result.
 */
package com.selnelor.edrive.events;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;
import com.selnelor.esync.filesystem.OutboundProcessor;
import com.selnelor.esync.repository.InboundProcessor;

import java.nio.file.Path;

import org.apache.chemistry.opencmis.client.api.Document;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Keeps no fields; each advice builds a fresh event from the values bound at its join point alone.
 */
@Aspect
public class EDriveEventAspect {

    // The user gets notified about:
    // * synchronisation events
    // * create/delete/update content
    // * check in/checkout/checkout canceled of the document from repository
    // * modification of folders (removing or adding)
    //

    @Pointcut("execution(private void com.selnelor.esync.repository.InboundProcessor.syncRepository()) && target(source)")
    void syncInbound(InboundProcessor source) {}

    /**
     * No visibility modifier appears in this pattern, so syncFileSystem matches whatever its
     * visibility is.
     */
    @Pointcut("execution(void com.selnelor.esync.filesystem.OutboundProcessor.syncFileSystem()) && target(source)")
    void syncOutbound(OutboundProcessor source) {}

    @Pointcut("execution(void com.selnelor.esync.ESync.createInRepository(java.nio.file.Path)) && target(source) && args(path)")
    void createDocumentOutbound(ESync source, Path path) {}

    /**
     * The cflow exclusion drops createInFileSystem calls made while updateInFileSystem is running,
     * so an inbound update reports only DOCUMENT-UPDATE events and no extra DOCUMENT-CREATE pair.
     */
    @Pointcut("execution(void com.selnelor.esync.ESync.createInFileSystem(org.apache.chemistry.opencmis.client.api.Document)) && !cflow(execution(void com.selnelor.esync.ESync.updateInFileSystem(*))) && target(source) && args(document)")
    void createDocumentInbound(ESync source, Document document) {}

    @Pointcut("execution(void com.selnelor.esync.ESync.updateInRepository(java.nio.file.Path)) && target(source) && args(path)")
    void updateDocumentOutbound(ESync source, Path path) {}

    /**
     * The method takes a CmisObject, but args(document) binds a Document, so the advice runs only
     * when the runtime argument is a Document; updates of other CMIS object kinds, such as
     * folders, raise no event.
     */
    @Pointcut("execution(void com.selnelor.esync.ESync.updateInFileSystem(org.apache.chemistry.opencmis.client.api.CmisObject)) && target(source) && args(document)")
    void updateDocumentInbound(ESync source, Document document) {}

    @Pointcut("execution(void com.selnelor.esync.ESync.deleteFromRepository(java.nio.file.Path)) && target(source) && args(path)")
    void deleteDocumentOutbound(ESync source, Path path) {}

    @Pointcut("execution(void com.selnelor.esync.ESync.deleteFromFileSystem(java.nio.file.Path)) && target(source) && args(path)")
    void deleteDocumentInbound(ESync source, Path path) {}

    // Matched by signature; this(source) limits them to an OutboundProcessor.
    @Pointcut("execution(java.lang.Boolean addFolder(java.nio.file.Path, java.lang.Boolean)) && this(source) && args(path, syncing)")
    void addFolder(OutboundProcessor source, Path path, Boolean syncing) {}

    @Pointcut("execution(java.lang.Boolean removeFolder(java.nio.file.Path, java.lang.Boolean)) && this(source) && args(path, syncing)")
    void removeFolder(OutboundProcessor source, Path path, Boolean syncing) {}
    
    @Pointcut("execution(org.apache.chemistry.opencmis.client.api.Document com.selnelor.esync.ESync.checkout(java.nio.file.Path)) && target(source) && args(path)")
    void checkoutDocument(ESync source, Path path) {}

    /**
     * The trailing .. lets checkin take further parameters while only the first one, the path, is
     * bound.
     */
    @Pointcut("execution(org.apache.chemistry.opencmis.client.api.Document com.selnelor.esync.ESync.checkin(java.nio.file.Path, ..)) && target(source) && args(path, ..)")
    void checkinDocument(ESync source, Path path) {}
    
    @Pointcut("execution(void com.selnelor.esync.ESync.cancelCheckout(java.nio.file.Path)) && target(source) && args(path)")
    void cancelCheckoutDocument(ESync source, Path path) {}
    
    /**
     * A non-null result from removeFolder is taken to mean the folder was present, and only then
     * is FOLDER-REMOVED reported; a null result passes through with no event.
     */
    @Around(value = "removeFolder(source, path, syncing)")
    public Boolean aroundRemoveFolder(final OutboundProcessor source, final Path path, final Boolean syncing, final ProceedingJoinPoint pjp) {
        try {
            // proceed receives the bound values in pointcut order, the this object first and then
            // the arguments, so the original call runs with the same processor, path and flag.
            Object ret = pjp.proceed(new Object[] {source, path, syncing});
            if (ret != null) {
                createEvent(source.getESync(), path, 0, "OUTBOUND", "FOLDER-REMOVED", "NONE");
            }
            return (Boolean) ret;
        } catch (Throwable e) {
            // rethrow never returns; the throw keyword only tells the compiler that this branch
            // ends, and the original throwable, checked or not, reaches the caller unwrapped.
            throw rethrow(e);
        }
    }
    
    /**
     * The result is treated as the folder's previous syncing flag, which is null when the path was
     * new. Example: a null result with syncing true emits FOLDER-ADDED and then
     * FOLDER-SYNCING-TRUE. A prior false with syncing true emits only FOLDER-SYNCING-TRUE.
     */
    @Around(value = "addFolder(source, path, syncing)")
    public Boolean aroundAddFolder(final OutboundProcessor source, final Path path, final Boolean syncing, final ProceedingJoinPoint pjp) {
        try {
            Object ret = pjp.proceed(new Object[] {source, path, syncing});
            if (ret == null) {
                createEvent(source.getESync(), path, 0, "OUTBOUND", "FOLDER-ADDED", "NONE");
                // The action label embeds the flag in upper case, giving FOLDER-SYNCING-TRUE or
                // FOLDER-SYNCING-FALSE.
                createEvent(source.getESync(), path, 0, "OUTBOUND", "FOLDER-SYNCING-" + Boolean.toString(syncing).toUpperCase(), "NONE");
            } else {
                // Hmm, path was already present
                if ((Boolean) ret != syncing) {
                    createEvent(source.getESync(), path, 0, "OUTBOUND", "FOLDER-SYNCING-" + Boolean.toString(syncing).toUpperCase(), "NONE");
                }
            }
            return (Boolean) ret;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @Before(value = "cancelCheckoutDocument(source, path)")
    public void beforeCancelCheckoutDocument(ESync source, Path path) {
        // Checkout, checkin and cancel advice resolves the bound path against
        // getRepositorySyncPath(), and Path.resolve returns an already absolute path unchanged.
        Path docPath = source.getRepositorySyncPath().resolve(path);
        createEvent(source, docPath, 0, "OUTBOUND", "DOCUMENT-CHECKOUT-CANCEL", "STARTED");
    }

    @After(value = "cancelCheckoutDocument(source, path)")
    public void afterCancelCheckoutDocument(ESync source, Path path) {
        Path docPath = source.getRepositorySyncPath().resolve(path);
        createEvent(source, docPath, 0, "OUTBOUND", "DOCUMENT-CHECKOUT-CANCEL", "FINISHED");
    }

    @Before(value = "checkinDocument(source, path)")
    public void beforeCheckinDocument(ESync source, Path path) {
        Path docPath = source.getRepositorySyncPath().resolve(path);
        createEvent(source, docPath, 0, "OUTBOUND", "DOCUMENT-CHECKIN", "STARTED");
    }

    @After(value = "checkinDocument(source, path)")
    public void afterCheckinDocument(ESync source, Path path) {
        Path docPath = source.getRepositorySyncPath().resolve(path);
        createEvent(source, docPath, 0, "OUTBOUND", "DOCUMENT-CHECKIN", "FINISHED");
    }

    @Before(value = "checkoutDocument(source, path)")
    public void beforeCheckoutDocument(ESync source, Path path) {
        Path docPath = source.getRepositorySyncPath().resolve(path);
        createEvent(source, docPath, 0, "OUTBOUND", "DOCUMENT-CHECKOUT", "STARTED");
    }

    @After(value = "checkoutDocument(source, path)")
    public void afterCheckoutDocument(ESync source, Path path) {
        Path docPath = source.getRepositorySyncPath().resolve(path);
        createEvent(source, docPath, 0, "OUTBOUND", "DOCUMENT-CHECKOUT", "FINISHED");
    }

    @Before(value = "deleteDocumentInbound(source, path)")
    public void beforeDeleteDocumentInbound(ESync source, Path path) {
        // Inbound deletions resolve the bound path against getFileSystemSyncPath(), so the event
        // names a location under the file-system sync root.
        createEvent(source, source.getFileSystemSyncPath().resolve(path), 0, "INBOUND", "DOCUMENT-DELETE", "STARTED");
    }

    @After(value = "deleteDocumentInbound(source, path)")
    public void afterDeleteDocumentInbound(ESync source, Path path) {
        createEvent(source, source.getFileSystemSyncPath().resolve(path), 0, "INBOUND", "DOCUMENT-DELETE", "FINISHED");
    }

    @Before(value = "deleteDocumentOutbound(source, path)")
    public void beforeDeleteDocumentOutbound(ESync source, Path path) {
        // Outbound create, update and delete events report the bound path as given, with no
        // resolving.
        createEvent(source, path, 0, "OUTBOUND", "DOCUMENT-DELETE", "STARTED");
    }

    @After(value = "deleteDocumentOutbound(source, path)")
    public void afterDeleteDocumentOutbound(ESync source, Path path) {
        createEvent(source, path, 0, "OUTBOUND", "DOCUMENT-DELETE", "FINISHED");
    }

    @Before(value = "updateDocumentInbound(source, document)")
    public void beforeUpdateDocumentInbound(ESync source, Document document) {
        // Inbound document events take their path from
        // getRepositoryPathAsFileSystemPath(document). The STARTED stage reports size 0, and a
        // real size is filled in only at FINISHED.
        createEvent(source, source.getRepositoryPathAsFileSystemPath(document), 0, "INBOUND", "DOCUMENT-UPDATE", "STARTED");
    }

    @After(value = "updateDocumentInbound(source, document)")
    public void afterUpdateDocumentInbound(ESync source, Document document) {
        // The size comes from the content stream length of the CMIS document passed in.
        createEvent(source, source.getRepositoryPathAsFileSystemPath(document), document.getContentStreamLength(), "INBOUND", "DOCUMENT-UPDATE", "FINISHED");
    }

    @Before(value = "updateDocumentOutbound(source, path)")
    public void beforeUpdateDocumentOutbound(ESync source, Path path) {
        createEvent(source, path, 0, "OUTBOUND", "DOCUMENT-UPDATE", "STARTED");
    }

    @After(value = "updateDocumentOutbound(source, path)")
    public void afterUpdateDocumentOutbound(ESync source, Path path) {
        // The size is read from disk after the update through File.length(), which gives 0 for a
        // missing file instead of failing.
        createEvent(source, path, path.toFile().length(), "OUTBOUND", "DOCUMENT-UPDATE", "FINISHED");
    }

    @Before(value = "createDocumentInbound(source, document)")
    public void beforeCreateDocumentInbound(ESync source, Document document) {
        createEvent(source, source.getRepositoryPathAsFileSystemPath(document), 0, "INBOUND", "DOCUMENT-CREATE", "STARTED");
    }

    @After(value = "createDocumentInbound(source, document)")
    public void afterCreateDocumentInbound(ESync source, Document document) {
        createEvent(source, source.getRepositoryPathAsFileSystemPath(document), document.getContentStreamLength(), "INBOUND", "DOCUMENT-CREATE", "FINISHED");
    }

    @Before(value = "createDocumentOutbound(source, path)")
    public void beforeCreateDocumentOutbound(ESync source, Path path) {
        createEvent(source, path, 0, "OUTBOUND", "DOCUMENT-CREATE", "STARTED");
    }

    @After(value = "createDocumentOutbound(source, path)")
    public void afterCreateDocumentOutbound(ESync source, Path path) {
        createEvent(source, path, path.toFile().length(), "OUTBOUND", "DOCUMENT-CREATE", "FINISHED");
    }

    /**
     * Reports SYNC STARTED before the run and FINISHED only after the run returns normally. If the
     * run throws, no FINISHED event is emitted and the throwable propagates.
     */
    @Around(value = "syncInbound(source)")
    public Object aroundSyncInbound(final InboundProcessor source, final ProceedingJoinPoint pjp) {
        try {
            createEvent(source.getESync(), source.getSyncPath(), 0, "INBOUND", "SYNC", "STARTED");
            Object o = pjp.proceed(new Object[] {source});
            createEvent(source.getESync(), source.getSyncPath(), 0, "INBOUND", "SYNC", "FINISHED");
            return o;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Mirrors the inbound run for OutboundProcessor.syncFileSystem, with direction OUTBOUND.
     */
    @Around(value = "syncOutbound(source)")
    public Object aroundSyncOutbound(final OutboundProcessor source, final ProceedingJoinPoint pjp) {
        try {
            createEvent(source.getESync(), source.getSyncPath(), 0, "OUTBOUND", "SYNC", "STARTED");
            Object o = pjp.proceed(new Object[] {source});
            createEvent(source.getESync(), source.getSyncPath(), 0, "OUTBOUND", "SYNC", "FINISHED");
            return o;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Every event from this aspect has a null exception. The timestamp is set inside the
     * EDriveEvent constructor during this call.
     */
    private void createEvent(ESync source, Path path, long size, String direction, String action, String stage) {
        EDriveEvent event = new EDriveEvent(source, action, direction, stage, path, size, null);
        EDrive.getEDrive().processEDriveEvent(event);
    }

    // Rethrows the throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at run time, so no ClassCastException can
        // arise. At the call site T is inferred as RuntimeException, which lets checked throwables
        // escape without a throws clause.
        throw (T) thrown;
    }
}
