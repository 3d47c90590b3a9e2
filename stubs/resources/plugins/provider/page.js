// Stand-in for the provider plugin's page script.
// Messages to the program: send(listener, operation, params) loads, in a new hidden iframe,
// browser-message:<listener>/<operation>?<encodeURIComponent(JSON of params)>.
// Calls from the program: every page function appends its call to #log and keeps its arguments in
// calls[<function name>] (the last call of each).
var calls = {};

function send(listener, operation, params) {
	var frame = document.createElement('iframe');
	frame.style.display = 'none';
	frame.src = 'browser-message:' + listener + '/' + operation + '?' + encodeURIComponent(JSON.stringify(params || {}));
	document.body.appendChild(frame);
	setTimeout(function () { frame.parentNode.removeChild(frame); }, 1000);
}

['showError', 'showWarning', 'openGamePage', 'deleteItemFromDownloadPage', 'setPlayerToDefault',
	'setPlayerDownloadProgress', 'openDownloadPage', 'updateDownloadsStatus', 'openTorrentFileList',
	'openTopPage', 'setFilterQuickSearch', 'setTopPageWithManyPictures', 'openMusicPage', 'setMusicFriends',
	'openRecoveryBasePage', 'openRecoveryBasePageInUnpackProgress', 'openRecoveryBasePageInLoadProgress',
	'setRecoveryProgressUnpack', 'setRecoveryProgressDownload', 'recoveryPageError', 'setUserSyncAvailable',
	'setUserSyncDone', 'setUserSyncStart', 'setUserPreferences', 'setUserResponse', 'setUserInfo',
	'setUserAvaList', 'setUserHurray', 'winnerEmailSet', 'setSpeed', 'setItemCounters'
].forEach(function (name) {
	window[name] = function () {
		var args = Array.prototype.slice.call(arguments);
		calls[name] = args;
		var line = document.createElement('div');
		line.textContent = name + '(' + args.map(function (a) { return JSON.stringify(a); }).join(', ') + ')';
		if (name === 'setSpeed') { // it comes every second: only its last call is shown
			if (window.speedLine) speedLine.remove();
			window.speedLine = line;
		}
		document.getElementById('log').appendChild(line);
	};
});

// What the page listeners handle: listener id, operation id, fields "name[:number|bool|json|now]"
// (text when no type; now: a number, the current time when left empty).
var operations = [
	['page', 'closeSplash', ''], ['page', 'open', 'name pageKey:number'],
	['log', 'log', 'time:now message'],
	['downloads', 'delete', 'id removeData:bool'], ['downloads', 'suspend', 'id'], ['downloads', 'proceed', 'id'],
	['downloads', 'priority-up', 'id'], ['downloads', 'priority-down', 'id'], ['downloads', 'open', 'id'],
	['downloads', 'openTorrent', ''], ['downloads', 'addTorrent', 'type value'], ['downloads', 'getFileList', 'id'],
	['downloads', 'openFileInTorrent', 'fileid'], ['downloads', 'openPage', 'filter pageKey select:json'],
	['downloads', 'getUpdateItems', 'items:json'],
	['top', 'open', 'type step:number pageKey:number topType onlyEng:bool friendId genreId'],
	['top', 'setFilter', 'type filter value preview:bool key pageKey:number'],
	['top', 'setAllFilters', 'type values:json pageKey:number'],
	['search', 'search', 'query group type searchKey'], ['search', 'startRecovery', ''], ['search', 'cancelRecovery', ''],
	['user', 'login', 'username password'], ['user', 'logout', ''], ['user', 'register', 'username password'],
	['user', 'remind', 'username'], ['user', 'resend', 'username'], ['user', 'changePassword', 'oldPassword newPassword'],
	['user', 'updateInfo', 'nickname ava'], ['user', 'useMerge', ''], ['user', 'useRemote', ''],
	['vk', 'getFriendsList', 'pageKey:number'],
	['link', 'openLink', 'url'], ['link', 'copy', 'url id'], ['link', 'share', 'id system type title year'],
	['link', 'setEmail', 'email'],
	['game', 'open', 'id:number url'], ['game', 'adShowed', 'id'], ['game', 'openPage', 'id:number'],
	['game', 'like', 'id:number favorite:bool'],
	['ad', 'flashEvent', 'event message'],
	['play', 'play', 'id index download:bool image title']
];

// One form per operation, id "<listener>.<operation>"; empty fields are left out of the message.
function addForm(listener, operation, fields) {
	var form = document.createElement('form');
	form.id = listener + '.' + operation;
	fields = fields ? fields.split(' ').map(function (f) { return f.split(':'); }) : [];
	fields.forEach(function (f) {
		var input = document.createElement('input');
		input.name = f[0];
		input.type = f[1] === 'bool' ? 'checkbox' : 'text';
		input.placeholder = f[0];
		form.appendChild(input);
	});
	var button = document.createElement('button');
	button.textContent = listener + '.' + operation; // not form.id: a field named id hides it
	form.appendChild(button);
	form.onsubmit = function () {
		var params = {};
		fields.forEach(function (f) {
			var input = form.elements[f[0]], v = input.value;
			if (f[1] === 'bool') params[f[0]] = input.checked;
			else if (f[1] === 'now') params[f[0]] = v ? Number(v) : Date.now();
			else if (v !== '') params[f[0]] = f[1] === 'number' ? Number(v) : f[1] === 'json' ? JSON.parse(v) : v;
		});
		send(listener, operation, params);
		return false;
	};
	document.getElementById('operations').appendChild(form);
}

window.onload = function () {
	operations.forEach(function (o) { addForm(o[0], o[1], o[2]); });
	send('log', 'log', {time: Date.now(), message: 'page loaded'});
	send('page', 'closeSplash', {});
};
