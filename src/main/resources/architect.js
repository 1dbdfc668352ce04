// architect.js: the AR SDK's script that ArchitectView inlines into the world's page (see
// SdkUtil.inlineArchitectScript). The SDK's engine is not in the tree, so this plain form only keeps
// the last location that the app hands on with ArchitectView.setLocation.
var AR = {
	context: {
		location: null,
		onLocationChanged: function (latitude, longitude, altitude, accuracy) {
			AR.context.location = { latitude: latitude, longitude: longitude, altitude: altitude, accuracy: accuracy };
		}
	}
};
