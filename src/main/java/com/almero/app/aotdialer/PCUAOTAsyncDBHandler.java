/*
 * Runs contact, call-log, speed-dial and settings queries on one background thread and delivers
 * each resulting cursor back to the thread that created the handler. Each start method packs its
 * inputs into a WorkerArgs, puts the caller's token in Message.what and an event code in arg1, and
 * posts it to a WorkerHandler. The worker runs the query chosen by arg1, stores the cursor or null
 * in args.result and posts the same WorkerArgs back with the same token. handleMessage then passes
 * it to onQueryComplete, which subclasses override. The delivered cursor is not closed here, so
 * the receiver owns it.
 */
package com.almero.app.aotdialer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

import com.almero.provider.skycontacts.SkyContacts;
import com.almero.providers.skysettings.SKYDisplay;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public abstract class PCUAOTAsyncDBHandler extends Handler {
	private final int KOREAN_CONSONANT_MAX_LEN = 3;
	/**
	 * Column order is fixed: every reader below fetches by position, with 0 as contact id, 1 as
	 * number, 2 as display name, 3 as type and 4 as photo id.
	 */
	private final String[] PHONE_PROJECTION = new String[] {
			Phone.CONTACT_ID,
			Phone.NUMBER,
			Phone.DISPLAY_NAME,
			Phone.TYPE,
			Phone.PHOTO_ID
	};

	/**
	 * Event codes travel in Message.arg1, separate from the caller's token in Message.what, so one
	 * token value can be reused across query kinds.
	 */
	private static final int EVENT_ARG_COMMON_QUERY = 1;
	private static final int EVENT_ARG_CONTACTS_QUERY = 2;
	private static final int EVENT_ARG_SPEEDDIAL_QUERY = 3;
	private static final int EVENT_ARG_DIALSKIN_QUERY = 4;
	private static final int EVENT_ARG_EMAIL_QUERY = 5;
	private static final int EVENT_ARG_INPUTTYPE_QUERY = 6;

	/**
     * WorkerArgs is used to pass info as a single object from this handler to the worker thread
     * and then back to this handler.
     */
	protected static final class WorkerArgs {
        /**
         * Target for the reply; each start method sets it to this handler.
         */
        public Handler handler;
        public Uri uri;
        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        public String orderBy;
        /**
         * Set only by startContactsQuery and startEmailQuery, after extractNetworkPortion has been
         * applied.
         */
        public String number;
        /**
         * Cursor or null produced by the worker; handleMessage casts it to Cursor.
         */
        public Object result;
        public Object cookie;
        /**
         * Used only by the contacts query to pick the keypad type string.
         */
        public int imeType;
    }

	protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The resolver is held weakly; once it is collected the request is dropped and no
            // reply is sent, so onQueryComplete is never called for it.
            ContentResolver resolver = mResolver.get();
            if (resolver == null) return;

            WorkerArgs args = (WorkerArgs) msg.obj;

            int token = msg.what;
            int event = msg.arg1;

            switch (event) {
            case EVENT_ARG_COMMON_QUERY: {
            	Cursor cursor;

                try {
                    cursor = resolver.query(args.uri, args.projection, args.selection,
                            args.selectionArgs, args.orderBy);

                    if (cursor != null) {
                        // Calling getCount() causes the cursor window to be filled,
                        // which will make the first access on the main thread a lot faster
                        cursor.getCount();
                    }
                } catch (Exception e) {
                    // Any failure is reported as a null cursor rather than being thrown on the
                    // worker thread.
                    cursor = null;
                }

                args.result = cursor;
                break;
            }
            case EVENT_ARG_CONTACTS_QUERY: {
            	int index = 1;
            	Cursor namecursor;
            	Cursor numbercursor;
            	// Numbers are compared after stripSeparators, so the same number reached through
            	// several passes appears once, in the first pass that found it.
            	HashSet<String> addedNumbers = new HashSet<String>();
            	String keypadType;

            	// Keypad type passed to the consonant matching function
            	switch (args.imeType) {
            	case 3:
            		keypadType = "CHEONJIIN_KEYPAD";
            		break;
            	case 4:
            		keypadType = "NARA_KEYPAD";
            		break;
            	default:
            		keypadType = "SKY_KEYPAD";
            		break;
            	}

            	// The first four columns line up with PCUSearchListAdapter's COLUMN_ID through
            	// COLUMN_DISPLAY_NAME. The result is always a MatrixCursor, possibly empty, never
            	// null.
            	MatrixCursor cursor = new MatrixCursor(new String[] {
            			"_id",
            			"contact_id",
            			"number",
            			"display_name",
            			"data2",
            			"photo_id"
            	});

            	try {
            		// First pass: phone rows whose display name satisfies
            		// KOREAN_DIALNUM_CONSONANT_MATCH for the typed digits and keypad type, limited
            		// to rows that have a number and sorted by name.
            		namecursor = resolver.query(
							Phone.CONTENT_URI,
							PHONE_PROJECTION,
							"KOREAN_DIALNUM_CONSONANT_MATCH(" + Phone.DISPLAY_NAME + ",'" + args.number + "','" + keypadType + "') AND " + Phone.NUMBER + " IS NOT NULL",
							null,
							Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
            		);

            		if (namecursor != null) {
	            		if (namecursor.moveToFirst()) {
	            			do {
	            				// For example, "010-1234-5678" becomes "01012345678", so formatted
	            				// and unformatted copies of a number collapse into one row.
	            				String number = PhoneNumberUtils.stripSeparators(namecursor.getString(1));

	            				// In a do-while, continue jumps to the moveToNext() condition, so
	            				// a skipped duplicate still advances the cursor.
	            				if (addedNumbers.contains(number))
	            					continue;

	            				// Row ids come from index, which starts at 1 and keeps counting
	            				// across all three passes.
	            				cursor.addRow(new Object[] {
		            					index++,												// row id
		    							namecursor.getLong(0),									// contact id
		    							number,													// phone number
		    							namecursor.getString(2),								// display name
		    							namecursor.getInt(3),									// phone type
		    							namecursor.getLong(4)									// photo id
		            			});

	            				addedNumbers.add(number);
	            			} while (namecursor.moveToNext());
	            		}

	            		namecursor.close();
	            	}
	            } catch (Exception e) {}

            	// The number-filter and call-log passes run only for three or more digits. For
            	// example, "12" yields name matches only, while "123" also adds filter and
            	// call-log matches. Rows added before an exception in any pass are kept.
            	if (args.number.length() > 2) {
                	try {
                		// Second pass: the contacts filter URI with the encoded digits, ordered by
                		// the caller's orderBy.
                		namecursor = resolver.query(
                				Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(args.number)),
                				PHONE_PROJECTION,
                				null,
                				null,
                				args.orderBy
                		);

	            		if (namecursor != null) {
		            		if (namecursor.moveToFirst()) {
		            			do {
		            				String number = PhoneNumberUtils.stripSeparators(namecursor.getString(1));

		            				if (addedNumbers.contains(number))
		            					continue;

		            				cursor.addRow(new Object[] {
				            					index++,												// row id
				            					namecursor.getLong(0),									// contact id
				            					number,													// phone number
				            					namecursor.getString(2),								// display name
				            					namecursor.getInt(3),									// phone type
				            					namecursor.getLong(4)									// photo id
				            			});

		            				addedNumbers.add(number);
		            			} while (namecursor.moveToNext());
		            		}

		            		namecursor.close();
		            	}
					} catch (Exception e) {
					}

                	numbercursor = null;

                	try {
                		// Third pass: call-log numbers that contain the typed digits anywhere,
                		// with no explicit order.
                		numbercursor = resolver.query(
		            			CallLog.Calls.CONTENT_URI,
		            			new String[] { Calls._ID, Calls.NUMBER },
		            			Calls.NUMBER + " LIKE '%%" + args.number + "%%'",
		            			null,
		            			null
		            	);

            			if (numbercursor != null) {
            				if (numbercursor.moveToFirst()) {
	            				do {
	            					String number = PhoneNumberUtils.stripSeparators(numbercursor.getString(1));

	            					if (addedNumbers.contains(number))
	            						continue;

	            					// Call-log-only rows get contact id -1, an empty name so the
	            					// adapter shows the number instead, type other and photo id 0.
	            					cursor.addRow(new Object[] {
		            							index++,
		            							Integer.valueOf(-1),
		            							number,
		            							"",
		            							Phone.TYPE_OTHER,
		            							0
		            				});

	            					addedNumbers.add(number);
	            				} while (numbercursor.moveToNext());
	            			}

	            			numbercursor.close();
	            		}
            		} catch (Exception e) {}
            	}

            	args.result = cursor;
            	break;
            }
            case EVENT_ARG_SPEEDDIAL_QUERY: {
            	Cursor sdcursor = null;
            	Cursor ncursor = null;
            	MatrixCursor cursor = new MatrixCursor(new String[] {
            			"index",
            			"contact_id",
            			"number",
            			"display_name",
            			"photo_id"
            	});

            	String[] projection = new String[] {
            			"speed_dial", "data_id", "phone_number"
            	};

            	try {
            		// Rows come from the SkyContacts important-contacts table. Only rows that have
            		// a phone number are read.
            		sdcursor = resolver.query(SkyContacts.SkyImportantContacts.CONTENT_URI, projection, "phone_number IS NOT NULL", null, null);

            		if (sdcursor != null) {
		            	if (sdcursor.moveToFirst()) {
			            	do {
			            		// data_id is used as the row id in Phone.CONTENT_URI.
			            		long id = sdcursor.getLong(sdcursor.getColumnIndex("data_id"));

			        			if ((ncursor = resolver.query(
						            		ContentUris.withAppendedId(Phone.CONTENT_URI, id),
						            		PHONE_PROJECTION,
						            		null,
						            		null,
						            		null
			        			)) != null) {
					        		if (ncursor.moveToFirst()) {
					        			// A slot is listed only while its stored number still
					        			// equals the contact's current number once both are
					        			// stripped. A slot whose phone row is gone or has a
					        			// different number is left out.
					        			if (PhoneNumberUtils.stripSeparators(sdcursor.getString(sdcursor.getColumnIndex("phone_number"))).equals(
					        					PhoneNumberUtils.stripSeparators(ncursor.getString(1)))) {
					        				// The index column holds the speed_dial slot value,
					        				// and the number is the contact's unstripped value.
					        				cursor.addRow(new Object[] {
				        							sdcursor.getInt(sdcursor.getColumnIndex("speed_dial")),
				        							id,
				        							ncursor.getString(1),
				        							ncursor.getString(2),
				        							ncursor.getLong(4)
					        				});
					        			}
					        		}

					        		ncursor.close();
					        		ncursor = null;
			        			}
			            	} while (sdcursor.moveToNext());
		            	}

		            	sdcursor.close();
		            }
            	} catch (Exception e) {
            		if (sdcursor != null) {
            			sdcursor.close();
            		}

            		if (ncursor != null) {
            			ncursor.close();
            		}
            	}

            	args.result = cursor;
            	break;
            }
            case EVENT_ARG_DIALSKIN_QUERY: {
            	// Both values stay 0 when their provider is missing, empty or fails.
            	int imeType = 0;
            	int dialSkin = 0;
            	Cursor cursor;

            	MatrixCursor mcursor = new MatrixCursor(new String[] {
            			"imetype",
            			"skintype"
            	});

            	try {
            		cursor = resolver.query(
            				Uri.parse("content://com.almero.inputmethods.SkyIME.SkyIMEProvider/data/KeyboardTypeKor"),
            				null,
            				null,
            				null,
            				null
            		);

            		if (cursor != null) {
                		if (cursor.moveToFirst()) {
                			// The IME type is read from the first column of the first row.
                			imeType = cursor.getInt(0);
                		}

                		cursor.close();
                		cursor = null;
                	}
            	} catch (Exception e) {}

            	try {
            		cursor = resolver.query(
            				SKYDisplay.CONTENT_URI,
            				null,
            				"name='dialer_screen'",
            				null,
            				null
            		);

            		if (cursor != null) {
                		if (cursor.moveToFirst()) {
                			// dialSkin is the value column of the row named dialer_screen.
                			dialSkin = cursor.getInt(cursor.getColumnIndex("value"));
                		}

                		cursor.close();
                		cursor = null;
                	}
            	} catch (Exception e) {}

            	// Exactly one row is always returned, so the receiver can moveToFirst without
            	// checking the count.
            	mcursor.addRow(new Object[] {
            			Integer.valueOf(imeType),
            			Integer.valueOf(dialSkin)
            	});

            	args.result = mcursor;
            	break;
            }
            case EVENT_ARG_EMAIL_QUERY: {
            	Cursor cursor;
            	long id;

            	try {
	            	// The lookup uses the contact id of the first row returned by the phone filter
	            	// for the given number.
	            	cursor = resolver.query(
                			Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(args.number)),
                			PHONE_PROJECTION,
                			null,
                			null,
                			null
	            	);

	            	if (cursor != null) {
		            	if (cursor.moveToFirst()) {
		            		id = cursor.getLong(0);

		            		cursor.close();

		            		// The email rows of that contact are returned to the receiver unread.
		            		cursor = resolver.query(
		            				Data.CONTENT_URI,
		    						new String[] { Email.DATA },
		    						Data.CONTACT_ID + "=" + id + " AND " + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'",
		    						null,
		    						null
		    		        );

		            	} else {
		            		// No matching contact means a null result, not an empty cursor.
		            		cursor.close();
		            		cursor = null;
		            	}
		            }
            	} catch (Exception e) {
            		cursor = null;
            	}

            	args.result = cursor;
            	break;
            }

            case EVENT_ARG_INPUTTYPE_QUERY: {
            	Cursor cursor;

            	try {
            		// Unlike the dial-skin query, this cursor is passed back raw for the receiver
            		// to read and close.
            		cursor = resolver.query(
            				Uri.parse("content://com.almero.inputmethods.SkyIME.SkyIMEProvider/data/KeyboardTypeKor"),
            				null,
            				null,
            				null,
            				null
            		);
            	} catch (Exception e) {
            		cursor = null;
            	}

            	args.result = cursor;
            	break;
            }
            }

            // The reply keeps the request token and copies the event code into arg1.
            Message reply = args.handler.obtainMessage(token);
            reply.obj = args;
            reply.arg1 = msg.arg1;
            reply.sendToTarget();
        }
    }

    /**
     * One worker looper is shared by every instance in the process, so all queries from all
     * handlers run one at a time in posting order.
     */
    private static Looper sLooper = null;
    private Handler mWorkerThreadHandler;
    final WeakReference<ContentResolver> mResolver;

    /**
     * The worker thread is started only once, under the class lock. Each instance then gets its
     * own WorkerHandler on that thread. Replies arrive on the looper of the thread that called
     * this constructor.
     */
    public PCUAOTAsyncDBHandler(ContentResolver cr) {
        mResolver = new WeakReference<ContentResolver>(cr);
        synchronized (PCUAOTAsyncDBHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("PCUAOTAsyncDBWorker");
                thread.start();

                sLooper = thread.getLooper();
            }
        }
        mWorkerThreadHandler = new WorkerHandler(sLooper);
    }

    /**
     * This is the only start method that sets a cookie; the others deliver a null cookie.
     */
    public void startCommonQuery(int token, Object cookie, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String orderBy) {
        Message msg = mWorkerThreadHandler.obtainMessage(token);
        msg.arg1 = EVENT_ARG_COMMON_QUERY;

        WorkerArgs args = new WorkerArgs();
        args.handler = this;
        args.uri = uri;
        args.projection = projection;
        args.selection = selection;
        args.selectionArgs = selectionArgs;
        args.orderBy = orderBy;
        args.cookie = cookie;
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Only the network portion of the number is searched. imeType selects the keypad type for the
     * name-matching pass.
     */
    public void startContactsQuery(int token, String number, String orderBy, int imeType) {
    	Message msg = mWorkerThreadHandler.obtainMessage(token);
    	msg.arg1 = EVENT_ARG_CONTACTS_QUERY;

    	WorkerArgs args = new WorkerArgs();
    	args.handler = this;
    	args.orderBy = orderBy;
    	args.number = PhoneNumberUtils.extractNetworkPortion(number);
    	args.imeType = imeType;
    	msg.obj = args;

    	mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * The worker needs nothing but the reply handler; this also holds for the dial-skin and
     * input-type queries below.
     */
    public void startSpeedDialQuery(int token) {
    	Message msg = mWorkerThreadHandler.obtainMessage(token);
    	msg.arg1 = EVENT_ARG_SPEEDDIAL_QUERY;

    	WorkerArgs args = new WorkerArgs();
    	args.handler = this;
    	msg.obj = args;

    	mWorkerThreadHandler.sendMessage(msg);
    }

    public void startDialSkinQuery(int token) {
    	Message msg = mWorkerThreadHandler.obtainMessage(token);
    	msg.arg1 = EVENT_ARG_DIALSKIN_QUERY;

    	WorkerArgs args = new WorkerArgs();
    	args.handler = this;
    	msg.obj = args;

    	mWorkerThreadHandler.sendMessage(msg);
    }

    public void startInputTypeQuery(int token) {
    	Message msg = mWorkerThreadHandler.obtainMessage(token);
    	msg.arg1 = EVENT_ARG_INPUTTYPE_QUERY;

    	WorkerArgs args = new WorkerArgs();
    	args.handler = this;
    	msg.obj = args;

    	mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * The number is reduced to its network portion before the contact lookup.
     */
    public void startEmailQuery(int token, String number) {
    	Message msg = mWorkerThreadHandler.obtainMessage(token);
    	msg.arg1 = EVENT_ARG_EMAIL_QUERY;

    	WorkerArgs args = new WorkerArgs();
    	args.handler = this;
    	args.number = PhoneNumberUtils.extractNetworkPortion(number);
    	msg.obj = args;

    	mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Cancels the given query if it has not been processed yet.
     */
    public final void cancelOperation(int token) {
        // Only requests still waiting on the worker queue are removed. A query already running, or
        // a reply already posted, still reaches onQueryComplete.
        mWorkerThreadHandler.removeMessages(token);
    }

    /**
     * Called on this handler's thread. The cursor may be null, and the override must close it.
     */
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
    }

    @Override
    public void handleMessage(Message msg) {
        WorkerArgs args = (WorkerArgs) msg.obj;

        // The token passed on is the one given to the start method.
        onQueryComplete(msg.what, args.cookie, (Cursor) args.result);
    }
}
