package beltavel.main.alerts;

// The alert shown when a profile picture is rejected.
public class AlertProblemProfilePic extends Alert {
}
