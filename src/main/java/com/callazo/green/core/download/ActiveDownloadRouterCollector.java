package com.callazo.green.core.download;

import com.callazo.green.cachemanager.Cache;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Set;
import java.util.Stack;

// This visits all downloads to mark what devices have children downloading. Then the next round will kick off whichever devices are at the top of a "chain."

class ActiveDownloadRouterCollector implements Cache.Visitor<Integer, DownloadServiceWorkerFutureTask>
{
    final CoreDataSession session;
    final Set routersWithChildrenActivelyDownloading;
    final NetworkRequestQueue queue;
    ActiveDownloadRouterCollector(NetworkRequestQueue queue, CoreDataSession session, Set routersWithChildrenActivelyDownloading)
    {
        this.queue = queue;
        this.session = session;
        this.routersWithChildrenActivelyDownloading = routersWithChildrenActivelyDownloading;
    }

    /**
     * Always returns true so the whole cache is visited; nodes that can no longer be found are
     * skipped.
     */
    public boolean visit(Integer key, DownloadServiceWorkerFutureTask task){
       try
        {

             NetworkServiceRequest request = task.getRequest();

             if(request.isOnRequestQueueAsActive())
                {
                    CoreNode targetNode = session.getNode(task.getRequest().getDbid());
                    targetNode = targetNode.findMyDevice();

                    // This Stack basically flattens the whole device tree above the device we're looking for:
                    Stack<CoreNode> deviceChain = NetworkRequestQueue.findDeviceChain(targetNode);
                    // so we can just add each one with children currently downloading:
                    for(CoreNode coreNode : deviceChain){
                        // Dbid objects are added to match the Set<Long> the queue checks against.
                        routersWithChildrenActivelyDownloading.add(coreNode.getDbidObject());
                    }
                }
        }
        catch (CoreNotFoundException e)
        {         // nothing
        }
        return true;
   }

}
