/*
 * Builds the contacts object graph from one Context and exposes a single BlackList. The Builder
 * stores the Context, build hands it to the private constructor, and initialize creates every
 * provider once. A DefaultLogger, a ContactAccountScanner and a ContactAccountStoreImpl each sit
 * behind a DoubleCheck provider and feed BlacklistStoreFactory. Its provider is also wrapped, so
 * one component returns the same BlackList on every call.
 */
package com.evsatro.cloudikecontacts.component;

import android.content.Context;

import com.evsatro.cloudikecontacts.config.ContactsConfigFactory;
import com.evsatro.cloudikecontacts.config.Logger;
import com.evsatro.cloudikecontacts.core.blacklist.BlackList;
import com.evsatro.cloudikecontacts.core.blacklist.BlackListImpl;
import com.evsatro.cloudikecontacts.core.blacklist.BlacklistStoreFactory;
import com.evsatro.cloudikecontacts.core.repository.ContactAccountScanner;
import com.evsatro.cloudikecontacts.core.repository.ContactAccountSingle;
import com.evsatro.cloudikecontacts.core.repository.ContactAccountStore;
import com.evsatro.cloudikecontacts.core.repository.ContactAccountStoreImpl;
import com.evsatro.cloudikecontacts.core.repository.ContactHelperFactory;
import com.evsatro.cloudikecontacts.core.repository.ContactStoreImplFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContactsComponentImpl implements ContactComponent {
    private Provider<Context> contextProvider;
    private Provider<BlackListImpl> blacklistStore;
    private Provider<BlackList> blacklistManagerProvider;
    private Provider<ContactAccountScanner> contactStoreImplProvider;
    private Provider<ContactAccountStoreImpl> contactHelperProvider;
    private Provider<ContactAccountSingle> contactStoreProvider;
    private Provider<ContactAccountStore> contactSourceProvider;
    private Provider<Logger> settingsProvider;

    private ContactsComponentImpl(Context context) {
        initialize(context);
    }

    private static final class Builder implements ComponentBuilder {
        private Context context;

        private Builder() {
        }

        @Override
		public ComponentBuilder withContext(Context context) {
            return bindContext(context);
        }

        /**
         * Preconditions.checkNotNull throws NullPointerException for a null Context, so a null
         * never reaches build.
         */
        public Builder bindContext(Context context) {
            this.context = Preconditions.checkNotNull(context);
            return this;
        }

        @Override
        public ContactComponent build() {
            // Throws IllegalStateException if no Context was ever bound, so initialize always
            // receives a non-null Context.
            Preconditions.checkBuilderRequirement(this.context, Context.class);
            return new ContactsComponentImpl(this.context);
        }
    }

    public static ComponentBuilder builder() {
        return new Builder();
    }

    private void initialize(Context context) {
        // Created first because ContactStoreImplFactory and BlacklistStoreFactory both capture
        // this field's value; assigning it later would hand them null. DoubleCheck makes every
        // consumer share one DefaultLogger.
        this.settingsProvider = DoubleCheck.provider((Provider) ContactsConfigFactory.getInstance());
        Provider<Context> instanceProvider = InstanceFactory.create(context);
        this.contextProvider = instanceProvider;
        this.contactStoreImplProvider = ContactStoreImplFactory.create(instanceProvider, this.settingsProvider);
        // The scanner factory builds a new object per call, so only this wrapped provider is
        // passed on. It builds the scanner on the first get and returns that same object
        // afterwards.
        this.contactStoreProvider = DoubleCheck.provider((Provider) this.contactStoreImplProvider);
        this.contactHelperProvider = ContactHelperFactory.create(this.contextProvider);
        Provider<ContactAccountStore> accountStoreProvider = DoubleCheck.provider((Provider) this.contactHelperProvider);
        this.contactSourceProvider = accountStoreProvider;
        // Example: on the first getBlackList, BlacklistStoreFactory takes the shared logger, the
        // scanner built with the Context and that logger, and the account store, then constructs
        // BlackListImpl. Later calls return the cached object.
        this.blacklistStore = BlacklistStoreFactory.create(this.settingsProvider, this.contactStoreProvider, accountStoreProvider);
        this.blacklistManagerProvider = DoubleCheck.provider((Provider) this.blacklistStore);
    }

    @Override
    public BlackList getBlackList() {
        return this.blacklistManagerProvider.get();
    }
}
