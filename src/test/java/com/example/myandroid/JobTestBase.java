package com.example.myandroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A phone for each test, with its own external storage and the cell table that cellTable names. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Phone phone;

	/**
	 * Empty by default, so the lookup server knows no cells. Subclasses return the path of a table
	 * file.
	 */
	String cellTable() throws Exception {
		return "";
	}

	/**
	 * Each test gets a fresh temporary folder as external storage, so one test's files never show
	 * up in the next.
	 */
	@Before
	public void phone() throws Exception {
		phone = new Phone(folder.newFolder("sd").getPath(), cellTable());
	}

	@After
	public void stop() {
		phone.stop();
	}
}
