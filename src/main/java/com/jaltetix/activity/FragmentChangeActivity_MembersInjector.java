package com.jaltetix.activity;

import com.jaltetix.manager.JAppSettings;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects the superclass members first, then mJAppSettings from its provider. A null instance
 * throws NullPointerException.
 */
public final class FragmentChangeActivity_MembersInjector implements MembersInjector<FragmentChangeActivity> {
  private final MembersInjector<SlidingFragmentActivity> supertypeInjector;
  private final Provider<JAppSettings> mJAppSettingsProvider;

  public FragmentChangeActivity_MembersInjector(MembersInjector<SlidingFragmentActivity> supertypeInjector, Provider<JAppSettings> mJAppSettingsProvider) {  
    // These checks run only when assertions are enabled. Otherwise a null provider fails later,
    // during injection.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mJAppSettingsProvider != null;
    this.mJAppSettingsProvider = mJAppSettingsProvider;
  }

  @Override
  public void injectMembers(FragmentChangeActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    } 
    supertypeInjector.injectMembers(instance);
    instance.mJAppSettings = mJAppSettingsProvider.get();
  }

  public static MembersInjector<FragmentChangeActivity> create(MembersInjector<SlidingFragmentActivity> supertypeInjector, Provider<JAppSettings> mJAppSettingsProvider) {  
      return new FragmentChangeActivity_MembersInjector(supertypeInjector, mJAppSettingsProvider);
  }
}
