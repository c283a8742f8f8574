/*
 * Stand-in for Options of the ActionBar-PullToRefresh library, which no registry serves. Only
 * what the app calls.
 */
package uk.co.senab.actionbarpulltorefresh.library;

/**
 * Built as Options.create().headerLayout(R.layout.x).build().
 */
public class Options {
	int headerLayout;

	public static Builder create() {
		return new Builder();
	}

	public static class Builder {
		private Options mOptions = new Options();

		/**
		 * The layout shown at the top while a refresh runs.
		 */
		public Builder headerLayout(int headerLayout) {
			mOptions.headerLayout = headerLayout;
			return this;
		}

		public Options build() {
			return mOptions;
		}
	}
}
