/*
 * Client library for the web apps hosted by the container.
 * Copied next to each installed app with cordova.js; an app page loads cordova.js and this file.
 * It wraps the container's native plugins (config.xml) in window.Weldero:
 *   Weldero.notifications  -> AWNotificationManager
 *   Weldero.storage        -> AWSecureStorage (store downloads through FileTransfer)
 *   Weldero.pages          -> AWPages (modal app and external pages, PDF documents)
 * Every call takes success and error callbacks last, as cordova.exec does.
 */
(function (window) {
    'use strict';

    var transferId = 0;

    function exec(service, action, args, success, error) {
        window.cordova.exec(success, error, service, action, args);
    }

    var notifications = {
        enable: function (includeSeqNo, success, error) {
            exec('AWNotificationManager', 'enablePushNotifications', [!!includeSeqNo], success, error);
        },
        disable: function (success, error) {
            exec('AWNotificationManager', 'disablePushNotifications', [], success, error);
        },
        getNotifications: function (includeSeqNo, success, error) {
            exec('AWNotificationManager', 'getPushNotifications', [!!includeSeqNo], success, error);
        },
        getOpeningNotification: function (includeSeqNo, success, error) {
            exec('AWNotificationManager', 'getOpeningNotification', [!!includeSeqNo], success, error);
        },
        openListener: function (includeSeqNo, success, error) {
            exec('AWNotificationManager', 'openListener', [!!includeSeqNo], success, error);
        },
        remove: function (seqNo, success, error) {
            exec('AWNotificationManager', 'removeNotification', [seqNo], success, error);
        },
        registerForTopic: function (topic, success, error) {
            exec('AWNotificationManager', 'registerForTopic', [topic], success, error);
        },
        unregisterFromTopic: function (topic, success, error) {
            exec('AWNotificationManager', 'unregisterFromTopic', [topic], success, error);
        }
    };

    var storage = {
        store: function (url, path, headers, success, error) {
            transferId += 1;
            exec('AWSecureStorage', 'store', [url, path, false, String(transferId), headers || null], success, error);
        },
        retrieve: function (path, success, error) {
            exec('AWSecureStorage', 'retrieve', [path], success, error);
        },
        remove: function (path, success, error) {
            exec('AWSecureStorage', 'removeFile', [path], success, error);
        },
        exists: function (path, success, error) {
            exec('AWSecureStorage', 'fileExistsAtPath', [path], success, error);
        }
    };

    var pages = {
        openApp: function (path, title, closeTitle, type, component, success, error) {
            exec('AWPages', 'openModalAppWebView', [path, title, closeTitle, type || 'app', component || null], success, error);
        },
        setActionButton: function (title, onTap, error) {
            exec('AWPages', 'setActionButton', [title], onTap, error);
        },
        close: function (success, error) {
            exec('AWPages', 'closeModalAppWebView', [], success, error);
        },
        openExternal: function (url, title, closeTitle, headers, success, error) {
            exec('AWPages', 'openModalExternalWebView', [url, title, closeTitle, headers || null], success, error);
        },
        createPdf: function (pageList, success, error) {
            exec('AWPages', 'createPdf', [pageList], success, error);
        },
        viewPdf: function (path, success, error) {
            exec('AWPages', 'viewPdf', [path], success, error);
        }
    };

    window.Weldero = {
        notifications: notifications,
        storage: storage,
        pages: pages
    };
})(window);
//# sourceMappingURL=appworks.js.map
