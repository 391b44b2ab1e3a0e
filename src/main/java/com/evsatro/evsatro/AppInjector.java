/*
 * AppBase.onCreate calls this injection method on the application component, passing the App.
 */
package com.evsatro.evsatro;

public interface AppInjector {

    void inject(App application);

}
