// Stand-in for the JPush client SDK (cn.jpush.android.api), which no package registry serves.
// Only the members the app calls.
package cn.jpush.android.api;

import java.util.Set;

/**
 * Answer to {@link JPushInterface#setAliasAndTags}: code 0 means success.
 */
public interface TagAliasCallback {

    void gotResult(int code, String alias, Set<String> tags);
}
