/*
 * Daemon context for the image DB daemon. It hands every component class to the base
 * DaemonContext, then adds an ImageDbManager message handler through the inherited mhManager.
 */
package com.jalvirel.base;

import com.jalvirel.fs.DataNode;
import com.jalvirel.fs.NameNode;
import com.jalvirel.image_db.ImageDbManager;
import com.jalvirel.message.external.MsgRouter;
import com.jalvirel.network.NetworkMode;
import com.jalvirel.network.channel.ChannelHouse;
import com.jalvirel.network.channel.ChannelMonitor;

public class ImageDbDaemonContext extends DaemonContext {
    public ImageDbDaemonContext(IDaemon daemon, Class<? extends MsgRouter> clsMsgRouter, Class<? extends ChannelMonitor> clsChannelMonitor, Class<? extends ChannelHouse> clsChannelHouse, Class<? extends NameNode> clsNameNode, Class<? extends DataNode> clsDataNode,  Class<? extends DaemonExternalMsgHandler> clsDaemonExternalMsgHandler, NetworkMode networkMode) {
        super(daemon, clsMsgRouter, clsChannelMonitor, clsChannelHouse, clsNameNode, clsDataNode, clsDaemonExternalMsgHandler, networkMode);

        // This runs only after super returns, so it depends on mhManager already being set up by
        // the base constructor.
        mhManager.createMsgHandler(ImageDbManager.class);
    }
}
