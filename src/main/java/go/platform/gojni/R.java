package go.platform.gojni;

public final class R {
	private R() {}
}
