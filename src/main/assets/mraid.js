// The page side of the MRAID bridge. Each command below becomes an mraid://command?name=value
// navigation that the SDK's MRAIDBridge runs. The SDK fills the two %% placeholders when it
// loads the creative.
(function () {
    var placementType = '%%PLACEMENT_TYPE%%';
    var features = JSON.parse('%%SUPPORTED_FEATURES%%');
    var state = 'loading';
    var listeners = { ready: [], stateChange: [] };

    function send(command, params) {
        var query = [];
        for (var name in params) {
            if (params.hasOwnProperty(name)) {
                query.push(encodeURIComponent(name) + '=' + encodeURIComponent(params[name]));
            }
        }
        window.location.href = 'mraid://' + command + (query.length ? '?' + query.join('&') : '');
    }

    function fire(event, value) {
        var list = listeners[event].slice();
        for (var i = 0; i < list.length; i++) {
            list[i](value);
        }
    }

    function setState(newState) {
        state = newState;
        fire('stateChange', state);
    }

    window.mraid = {
        // Events: 'ready' (once the page is loaded) and 'stateChange' (with the new state).
        addEventListener: function (event, listener) {
            if (listeners[event]) {
                listeners[event].push(listener);
            }
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            var index = list.indexOf(listener);
            if (index >= 0) {
                list.splice(index, 1);
            }
        },
        // 'loading', 'default', 'expanded', 'resized' or 'hidden'.
        getState: function () {
            return state;
        },
        // 'inline' or 'interstitial'.
        getPlacementType: function () {
            return placementType;
        },
        // sms, tel, calendar, storePicture, inlineVideo.
        supports: function (feature) {
            return features[feature] === true;
        },
        close: function () {
            send('close');
            setState(state === 'expanded' || state === 'resized' ? 'default' : 'hidden');
        },
        useCustomClose: function (useCustomClose) {
            send('useCustomClose', { useCustomClose: !!useCustomClose });
        },
        open: function (url) {
            send('open', { url: url });
        },
        openMRAID: function (url) {
            send('openMRAID', { url: url });
        },
        toast: function (text, length) {
            send('toast', { text: text, length: length });
        },
        credit: function (commerceId, currencyId) {
            send('credit', { commerceId: commerceId, currencyId: currencyId });
        },
        proceed: function () {
            send('proceed');
        },
        playVideo: function (url) {
            send('playVideo', { url: url });
        },
        reportAdConsent: function (consent) {
            send('reportAdConsent', { consent: JSON.stringify(consent || {}) });
        },
        showView: function () {
            send('showView');
        },
        hideView: function () {
            send('hideView');
        },
        resize: function (options) {
            send('resize', { options: JSON.stringify(options || {}) });
            setState('resized');
        },
        expand: function () {
            send('expand');
            setState('expanded');
        },
        collapse: function () {
            send('collapse');
            setState('default');
        },
        report: function (event, params) {
            send('report', { event: event, params: JSON.stringify(params || {}) });
        },
        // Every entry of params becomes a parameter of the request.
        showFacebookRequestDialog: function (params) {
            send('showFacebookRequestDialog', params);
        }
    };

    document.addEventListener('DOMContentLoaded', function () {
        setState('default');
        fire('ready');
    });
})();
