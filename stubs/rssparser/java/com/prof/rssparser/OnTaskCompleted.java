// Stand-in for the RSS parser library's callback (the library is served by no registry): what the app implements.
package com.prof.rssparser;

public interface OnTaskCompleted {
    void onTaskCompleted(Channel channel);

    void onError(Exception e);
}
