/*
 * Dagger factory that produces the MediaNodeDto inspector by delegating to
 * InspectorModule.provideChecksumPhotoInspector. The instance get() reads a value from each
 * provider and calls the static provideInspector, which can also be called directly with ready
 * values. Nothing is cached here; DaggerCleanerComponent wraps this factory in DoubleCheck so one
 * inspector is made.
 */
package com.evsatro.cloudikecleaner.di.module;

import com.evsatro.cloudikecleaner.core.cleaner.photos.inspectors.BackendPhotoInspector;
import com.evsatro.cloudikecleaner.core.data.dto.LocalMediaFileDto;
import com.evsatro.cloudikecleaner.core.data.dto.MediaNodeDto;
import com.evsatro.cloudikecleaner.utils.checksum.ChecksumCalculator;
import com.evsatro.cloudikecleaner.utils.concurrent.Logger;

import java.util.List;

import javax.inject.Provider;

/**
 * Builds the MediaNodeDto inspector from a Logger, the backend duplicate inspector, a checksum
 * calculator and a thread count.
 */
public final class ChecksumInspectorFactory implements dagger.internal.Factory {
    /**
     * Source of provideChecksumPhotoInspector; it is not checked for null here, and
     * DaggerCleanerComponent always passes a module.
     */
    private final InspectorModule module;

    private final Provider<Logger> utilsProvider;

    private final Provider<BackendPhotoInspector<String, Boolean>> duplicateInspectorProvider;

    private final Provider<ChecksumCalculator> checksumProvider;

    /**
     * Boxed Integer, unboxed to int when passed to the static provideInspector, so a null value
     * throws NullPointerException there.
     */
    private final Provider<Integer> threadCountProvider;

    public ChecksumInspectorFactory(
            InspectorModule module,
            Provider<Logger> utilsProvider,
            Provider<BackendPhotoInspector<String, Boolean>> duplicateInspectorProvider,
            Provider<ChecksumCalculator> checksumProvider,
            Provider<Integer> threadCountProvider) {
        this.module = module;
        this.utilsProvider = utilsProvider;
        this.duplicateInspectorProvider = duplicateInspectorProvider;
        this.checksumProvider = checksumProvider;
        this.threadCountProvider = threadCountProvider;
    }

    /**
     * Implements the raw Factory type, so the result goes out as Object and is typed only by the
     * field that wraps this factory.
     */
    @Override
    public Object get() {
        return provideInspector();
    }

    /**
     * Reads all four providers on every call, in argument order; whether values repeat between
     * calls depends on each provider's own caching.
     */
    public BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>> provideInspector() {
        return provideInspector(
                module,
                utilsProvider.get(),
                duplicateInspectorProvider.get(),
                checksumProvider.get(),
                threadCountProvider.get());
    }

    /**
     * Only stores the providers; none of them is read until get is called.
     */
    public static ChecksumInspectorFactory create(
            InspectorModule module,
            Provider<Logger> utilsProvider,
            Provider<BackendPhotoInspector<String, Boolean>> duplicateInspectorProvider,
            Provider<ChecksumCalculator> checksumProvider,
            Provider<Integer> threadCountProvider) {
        return new ChecksumInspectorFactory(
                module, utilsProvider, duplicateInspectorProvider, checksumProvider, threadCountProvider);
    }

    public static BackendPhotoInspector<MediaNodeDto, List<LocalMediaFileDto>> provideInspector(
            InspectorModule instance,
            Logger utils,
            BackendPhotoInspector<String, Boolean> duplicateInspector,
            ChecksumCalculator checksumCalculator,
            int threadCount) {
        // checkNotNullFromProvides throws NullPointerException if the module method returns null,
        // so callers never receive null.
        return dagger.internal.Preconditions.checkNotNullFromProvides(
                instance.provideChecksumPhotoInspector(
                        utils,
                        duplicateInspector,
                        checksumCalculator,
                        threadCount));
    }
}
