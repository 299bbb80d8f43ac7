/*
 * Turns Android telephony callbacks into decoded values on a shared CellTracker, then asks the
 * tracker to refresh its display lines, overlay, map centring and optional log rows. Cell location
 * changes carry GSM or CDMA identity text that is split into fields, and CDMA base-station
 * coordinates come from the raw values, from a correction, or from a table lookup. Signal and
 * CellInfo callbacks parse signal text or API values, and Integer.MAX_VALUE readings become -1.
 * The data-connection callback stores the network type that the signal callback later reads to
 * decide LTE state. The tracker's "last" fields carry values between calls so that changes can be
 * detected.
 */
package com.example.myandroid;

import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Pair;

import java.util.Locale;

/**
 * Keeps no state of its own: every decoded value and every flag is written into the tracker, so
 * the tracker's other code sees results as soon as each callback returns.
 */
final class CellStateListener extends PhoneStateListener {
  /**
   * Receives every parsed value and every display or log request; the listener reads and writes
   * its fields directly.
   */
  final CellTracker tracker;

  CellStateListener(CellTracker tracker) {
    this.tracker = tracker;
  }

  /**
   * Callback invoked when the serving cell location changes.
   *
   * Decodes the GSM (LAC, CID, PSC) or CDMA (BID, base station coordinates, SID, NID)
   * location string, updates the base station coordinates and the CDMA sector.
   *
   * @param location CellLocation of the serving cell
   */
  @Override
  public final void onCellLocationChanged(CellLocation location) {
    super.onCellLocationChanged(location);
    // Both timestamps get the same reading, so nowMs and lastCellMs agree for the rest of this
    // call.
    tracker.lastCellMs = tracker.nowMs = System.currentTimeMillis();
    // Integer.MAX_VALUE marks "no raw coordinates". The GSM path never changes it, and on the CDMA
    // path it survives a failed parse, which keeps the correction branch below from running.
    tracker.rawLatCode = tracker.rawLonCode = Integer.MAX_VALUE;
    // All three base-station flags are cleared first, so a call that finds no coordinates shows no
    // base station instead of the previous one.
    tracker.hasBaseStation = false;
    tracker.fixedBaseFlag = tracker.tableBaseFlag = false;
    if (location == null) {
      Log.e("onCellLocationChanged", "ERROR cellLocation is NULL");
      return;
    }
    if (location instanceof GsmCellLocation) {
      // Only this toString text is used. The code expects a bracketed, comma-separated list and
      // splits it by hand.
      String gsmLocation = ((GsmCellLocation) location).toString();
      if (CellTracker.DEBUG) Log.w("onCellLocationChanged", "gsmLocationString " + gsmLocation);
      try {
        int length = gsmLocation.length();
        // An empty string would make substring(1, -1) throw, so it is skipped. After the
        // decrement, length is the index of the closing bracket.
        if (length != 0) {
          length--;
          // strip the enclosing brackets of "[lac,cid,psc]"
          String[] fields = gsmLocation.substring(1, length).split(",");
          // With fewer than three fields, every GSM value keeps what it held before.
          if (fields.length >= 3) {
            tracker.gsmLac = Integer.parseInt(fields[0]);
            tracker.gsmCidRaw = Integer.parseInt(fields[1]);
            // the full cell id holds the RNC in its upper 16 bits
            tracker.gsmCid = tracker.gsmCidRaw & 0xffff;
            tracker.gsmRnc = tracker.gsmCidRaw >>> 16;
            tracker.gsmPsc = Integer.parseInt(fields[2]);
            if (CellTracker.DEBUG)
              Log.w("decodeGsmLocationString", "RNC " + tracker.gsmRnc + " CID " + tracker.gsmCid +
                  " LAC " + tracker.gsmLac + " PSC " + tracker.gsmPsc);
          }
        }
      } catch (java.lang.NumberFormatException e) {
        // A failed parse stops at the bad field, so the fields parsed before it hold new values
        // and the rest hold old ones.
        Log.e("GsmLocation", "FAILED PARSING " + e);
      } catch (java.lang.StringIndexOutOfBoundsException e) {
        Log.e("GsmLocation", "StringIndexOutOfBounds " + e);
      } catch (java.lang.IndexOutOfBoundsException e) {
        Log.e("GsmLocation", "ArrayIndexOutOfBounds " + e);
      }
      // Runs even when parsing failed, in which case it uses the previous LAC and CID; the final
      // argument is true here and false on the CDMA path.
      tracker.requestMmapLocation(tracker.mcc, tracker.mnc,
          tracker.gsmLac, tracker.gsmCid, true);
      // Network information is reread only when the MNC or LAC differs from the last call; the
      // last values are stored after the read.
      if (tracker.mnc != tracker.lastMnc || tracker.gsmLac != tracker.lastGsmLac) {
        tracker.readNetworkInfo();
        tracker.lastMnc = tracker.mnc;
        tracker.lastGsmLac = tracker.gsmLac;
      }
      if (tracker.gsmCid != tracker.lastGsmCid) {
        tracker.lastGsmCid = tracker.gsmCid;
      }
    } else {
      // Any other CellLocation subclass returns here before the display updates, so the reset
      // flags and timestamps are the only effect.
      if (!(location instanceof CdmaCellLocation)) {
        Log.e("OnCellLocationChange", "ERROR not GSM or CDMA class " + location.getClass());
        return;
      }
      String cdmaLocation = ((CdmaCellLocation) location).toString();
      if (CellTracker.DEBUG) Log.w("onCellLocationChanged", "cdmaLocationString " + cdmaLocation);
      try {
        if (cdmaLocation.length() != 0) {
          // strip the enclosing brackets of "[bid,lat,lon,sid,nid]"
          String[] fields = cdmaLocation.substring(1, cdmaLocation.length() - 1).split(",");
          int length = fields.length;
          if (length >= 5) {
            tracker.cdmaBid = Integer.parseInt(fields[0]);
            tracker.rawLatCode = Integer.parseInt(fields[1]);
            tracker.rawLonCode = Integer.parseInt(fields[2]);
            tracker.cdmaSid = Integer.parseInt(fields[3]);
            tracker.cdmaNid = Integer.parseInt(fields[4]);
            if (CellTracker.DEBUG)
              Log.w("decodeCdmaLocationStr", "BID " + tracker.cdmaBid + " (0X" +
                  Integer.toHexString(tracker.cdmaBid).toUpperCase(Locale.US) + ")  bsLatRaw " +
                  tracker.rawLatCode + " bsLonRaw " + tracker.rawLonCode + " NID " + tracker.cdmaNid +
                  " SID " + tracker.cdmaSid);
            // When there are nine or more fields, index 7 loses its first character before it is
            // parsed as the LTE TAC, and index 8 is parsed as the LTE CI. Fields 5 and 6 are not
            // read.
            if (length >= 9) {
              String tacField = fields[7];
              if (tacField.length() != 0) {
                String tacDigits = tacField.substring(1);
                tracker.lteTac = Integer.parseInt(tacDigits);
                tracker.lteCi = Integer.parseInt(fields[8]);
                if (CellTracker.DEBUG)
                  Log.w("decodeCdmaLocationStr", "TAC " + tracker.lteTac + " (0X" +
                      Integer.toHexString(tracker.lteTac) + ") CI " + tracker.lteCi + " (0X" +
                      Integer.toHexString(tracker.lteCi).toUpperCase(Locale.US) + ")");
              }
            }
          }
        }
      } catch (java.lang.NumberFormatException e) {
        Log.e("CdmaLocation", "FAILED PARSING " + e);
      } catch (java.lang.StringIndexOutOfBoundsException e) {
        Log.e("CdmaLocation", "StringIndexOutOfBounds " + e);
      } catch (java.lang.ArrayIndexOutOfBoundsException e) {
        Log.e("CdmaLocation", "ArrayIndexOutOfBoundsException " + e);
      }

      // raw coordinates are in quarter seconds: +-90 and +-180 degrees
      if (tracker.rawLatCode >= -1296000 && tracker.rawLatCode <= 1296000 &&
          tracker.rawLonCode >= -2592000 && tracker.rawLonCode <= 2592000) {
        tracker.baseLatitude = CellTracker.quarterSecondsToDegrees(tracker.rawLatCode);
        tracker.baseLongitude = CellTracker.quarterSecondsToDegrees(tracker.rawLonCode);
        tracker.hasBaseStation = true;
        tracker.fixedBaseFlag = tracker.tableBaseFlag = false;
        Log.e("onCellLocationChanged", "bsLatRaw " + tracker.rawLatCode + " bsLonRaw " + tracker.rawLonCode);
      } else if (tracker.rawLatCode != 0 && tracker.rawLatCode != Integer.MAX_VALUE) {
        // The correction needs the static reference position; if either part is 0.0, no base
        // station is set on this call.
        if (CellTracker.baseLat != 0.0 && CellTracker.baseLon != 0.0) {
          Pair<Integer, Integer> coordinates = CellTracker.locationFix(tracker.rawLatCode,
              CellTracker.baseLat, CellTracker.baseLon);
          int bsLat = coordinates.first;
          int bsLon = coordinates.second;
          if (CellTracker.DEBUG) Log.e("onCellLocationChanged", " bsLat " + bsLat + " bsLon " + bsLon);
          tracker.baseLatitude = CellTracker.quarterSecondsToDegrees(bsLat);
          tracker.baseLongitude = CellTracker.quarterSecondsToDegrees(bsLon);
          if (CellTracker.DEBUG)
            Log.e("onCellLocationChanged", " bsLatitude " + tracker.baseLatitude +
                " bsLongitude " + tracker.baseLongitude);
          // fixedBaseFlag marks coordinates produced by locationFix rather than reported directly.
          tracker.hasBaseStation = tracker.fixedBaseFlag = true;
          tracker.tableBaseFlag = false;
        }
      } else if (tracker.baseStationIndex != 0) {
        Pair<Double, Double> coordinates = tracker.baseStationLookup.lookup(tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid);
        tracker.baseLatitude = coordinates.first;
        tracker.baseLongitude = coordinates.second;
        if (tracker.baseLatitude != 0.0 && tracker.baseLongitude != 0.0) {
          tracker.hasBaseStation = tracker.tableBaseFlag = true;
          tracker.fixedBaseFlag = false;
        }
      }
      if (CellTracker.DEBUG)
        Log.w("onCellLocationChanged", "bBaseCoordinateFlag " + tracker.hasBaseStation +
            " b...Fixed " + tracker.fixedBaseFlag + " b...Oracle " + tracker.tableBaseFlag);

      // The operator name picks which hex digit of the BID holds the sector: digit 2 when it
      // contains the fixed carrier string, otherwise digit 4. Digits are counted from the left of
      // a four-digit ID.
      tracker.isVerizon = tracker.operatorName.contains("Verizon");
      // position of the hex digit of the base station ID that holds the sector
      int sectorDigit;
      if (tracker.isVerizon) {
        sectorDigit = 2;
      } else {
        sectorDigit = 4;
      }
      // Shift is applied before the mask. For a BID of 0x1234, digit 4 shifts by 0 and gives 4,
      // and digit 2 shifts by 8 and gives 2.
      tracker.sectorIndex = tracker.cdmaBid >>> (4 - sectorDigit) * 4 & 0xf;
      // A change of SID or NID resets antennaSide to 0 because the sites cannot be compared.
      if (tracker.cdmaSid == tracker.lastCdmaSid && tracker.cdmaNid == tracker.lastCdmaNid) {
        if (tracker.cdmaBid != tracker.lastCdmaBid) {
          // only the sector digit changed
          if ((~(15 << (4 - sectorDigit) * 4) & (tracker.cdmaBid ^ tracker.lastCdmaBid)) == 0) {
            // Subtracts the sector stored on the previous call; lastCdmaSector is updated only
            // further down, after this comparison.
            tracker.antennaSide = tracker.sectorIndex - tracker.lastCdmaSector;
            // A jump of more than one sector in either direction is passed to the tracker's skip
            // handlers; a step of -1, 0 or 1 is kept as it is.
            if (tracker.antennaSide < -1) {
              CellTracker.handleSectorSkipDown(tracker);
            } else if (tracker.antennaSide > 1) {
              CellTracker.handleSectorSkipUp(tracker);
            }
          } else {
            // Other BID bits changed, so this is a different site and no sector step is recorded.
            tracker.antennaSide = 0;
          }
        }
      } else {
        tracker.antennaSide = 0;
      }
      // The same request method takes SID, NID and BID in the slots the GSM path fills with MNC,
      // LAC and CID, with false as the last argument.
      tracker.requestMmapLocation(tracker.mcc, tracker.cdmaSid,
          tracker.cdmaNid, tracker.cdmaBid, false);
      // Mirrors the GSM path: network information is reread only when SID or NID changes.
      if (tracker.cdmaSid != tracker.lastCdmaSid || tracker.cdmaNid != tracker.lastCdmaNid) {
        tracker.readNetworkInfo();
        tracker.lastCdmaSid = tracker.cdmaSid;
        tracker.lastCdmaNid = tracker.cdmaNid;
      }
      if (tracker.cdmaBid != tracker.lastCdmaBid) {
        tracker.lastCdmaBid = tracker.cdmaBid;
      }
      if (tracker.sectorIndex != tracker.lastCdmaSector) {
        tracker.lastCdmaSector = tracker.sectorIndex;
      }
    }
    // Runs for both GSM and CDMA; the null and unknown-class cases have already returned.
    tracker.updateCellLine(true);
    if (tracker.hasBaseStation) {
      tracker.updateNetworkLine(2);
    } else {
      tracker.updateNetworkLine(1);
    }
    tracker.showBaseOverlay(tracker.hasBaseStation, tracker.sectorIndex);
    // A row is written only when logging is enabled and a stream is open.
    if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
      tracker.writeCellRow(UpdateReason.BASE);
    }
    if (tracker.autoCenter) tracker.centerMap(false);
  }

  /**
   * Callback invoked when network signal strength changes.
   *
   * Parses the GSM, CDMA, EvDO and LTE values from the SignalStrength string.
   *
   * The value of gsmSignalStrength maps to the -113 to -51 dBm range:
   * 0 -113 dBm or less
   * 1 -111 dBm
   * 2...30 -109... -53 dBm
   * 31 -51 dBm or greater
   * 99 not known or not detectable
   *
   * @param signalStrength SignalStrength object for device
   */
  @Override
  public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
    super.onSignalStrengthsChanged(signalStrength);
    tracker.nowMs = System.currentTimeMillis();
    tracker.lastSignalMs = tracker.nowMs;
    // The platform's GSM flag is taken first; it may be replaced further down by a substring test
    // on the description.
    tracker.isGsmOrLte = signalStrength.isGsm();
    if (tracker.isGsmOrLte != tracker.isGsm && CellTracker.DEBUG)
      Log.i("SignalStrengthsChanged", "bIsGsmOrLte " + tracker.isGsmOrLte +
          " bPhoneGsmFlag " + tracker.isGsm);

    String signalDescription = signalStrength.toString();
    if (CellTracker.verboseFlag) Log.d("SignalStrengthsChanged", signalDescription);

    if (CellTracker.DEBUG) Log.w("decodeSignalStrength", signalDescription);
    // Fields are found by position in the space-separated toString text, so a different text
    // layout shifts every value.
    String[] tokens = signalDescription.split(" ");
    int length = tokens.length;
    // Token 0 is not read. Fewer than 8 tokens leaves all signal fields unchanged from the last
    // call.
    if (length >= 8) {
      try {
        // GSM Signal Strength
        tracker.gsmAsu = Integer.parseInt(tokens[1]);
        tracker.gsmBitErrorRate = Integer.parseInt(tokens[2]);

        // CDMA Signal Strength
        tracker.cdmaDbm = Integer.parseInt(tokens[3]);
        tracker.cdmaEcIo = Integer.parseInt(tokens[4]);

        // EvDO Signal Strength
        tracker.evdoDbm = Integer.parseInt(tokens[5]);
        tracker.evdoEcIo = Integer.parseInt(tokens[6]);
        tracker.evdoSnr = Integer.parseInt(tokens[7]);

        // LTE Signal Strength
        if (length >= 13) {
          tracker.lteSs = Integer.parseInt(tokens[8]);
          if (tracker.lteSs == Integer.MAX_VALUE) tracker.lteSs = -1;

          tracker.lteRsrp = Integer.parseInt(tokens[9]);
          if (tracker.lteRsrp == Integer.MAX_VALUE) tracker.lteRsrp = -1;

          tracker.lteRsrq = Integer.parseInt(tokens[10]);
          if (tracker.lteRsrq == Integer.MAX_VALUE) tracker.lteRsrq = -1;

          tracker.lteRssnr = Integer.parseInt(tokens[11]);
          if (tracker.lteRssnr == Integer.MAX_VALUE) tracker.lteRssnr = -1;

          tracker.lteCqi = Integer.parseInt(tokens[12]);
          if (tracker.lteCqi == Integer.MAX_VALUE) {
            tracker.lteCqi = -1;
          } else if (tracker.lteCqi != -1) {
            Log.e("decodeSignalStrengthStr", "CQI: " + tracker.lteCqi);
          }
          if (length >= 14) {
            String voiceType = tokens[13];
            // A token 13 longer than eight characters, with a fifteenth token present, is parsed
            // as the timing advance, and the voice type then comes from token 14.
            if (voiceType.length() > 8 && length >= 15) {
              tracker.signalTimingAdvance = Integer.parseInt(tokens[13]);
              voiceType = tokens[14];
            }
            // These flags come from substrings of the whole description, not from voiceType.
            tracker.isGsmOrLte = signalDescription.contains("gsm|lte");
            tracker.isCdma = signalDescription.contains("cdma");
            if (!tracker.isGsmOrLte && !tracker.isCdma) {
              Log.e("decodeSignalStrength", "Voice Type " + voiceType);
            }
          }
        }
      } catch (java.lang.NumberFormatException e) {
        Log.e("decodeSignalStrength", "NumberFormatException " + e);
      } catch (java.lang.StringIndexOutOfBoundsException e) {
        Log.e("decodeSignalStrength", "StringIndexOutOfBounds " + e);
      } catch (java.lang.ArrayIndexOutOfBoundsException e) {
        Log.e("decodeSignalStrength", "ArrayIndexOutOfBoundsException " + e);
      }
    }

    // LTE state comes from the network type stored by onDataConnectionStateChanged, not from the
    // values parsed above.
    tracker.hasLteSignal = tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE;

    tracker.updateSignalLine();

    tracker.updateEvdoLine();

    // false here, where the location callback passes true.
    tracker.updateCellLine(false);
    if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
      tracker.writeCellRow(UpdateReason.SSI);
    }

    if (tracker.hasLteSignal) {
      tracker.updateNetworkLine(3);
    } else if (tracker.hadLteSignal) {
      tracker.updateNetworkLine(1);
    }
    tracker.hadLteSignal = tracker.hasLteSignal;

    if (tracker.autoCenter) tracker.centerMap(false);
  }

  /**
   * Public API callback invoked when the OS detects a new CellInfo structure.
   * <p>
   * Only CellInfoLte entries are decoded: MCC, MNC, TAC, CI, PCI and the
   * CellSignalStrengthLte values (SignalStrength, RSRP, RSRQ, RSSNR, CQI, TA).
   * The timestamp type is logged when the reflective lookup methods are available.
   */
  @Override
  public final void onCellInfoChanged(final java.util.List<android.telephony.CellInfo> cellInfoList) {
    // CellInfo callbacks only exist from API 17, so older devices and a null list return at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || cellInfoList == null) return;
    final int numEntries = cellInfoList.size();
    // More or fewer than one entry is logged, but every entry is still processed.
    if (numEntries != 1) Log.w("onCellInfoChanged", "size " + numEntries);

    for (final android.telephony.CellInfo cellInfo : cellInfoList) {
      if (cellInfo != null) {
        long timeStamp = cellInfo.getTimeStamp();
        // The reflective methods are looked up elsewhere and may be null; if either one is
        // missing, the timestamp type is not read.
        if (tracker.cellInfoTimeStampMethod != null && tracker.timeStampToStringMethod != null) {
          try {
            final int timeStampType = (Integer) tracker.cellInfoTimeStampMethod.invoke(cellInfo);
            final String timeStampTypeName = (String) tracker.timeStampToStringMethod.invoke(cellInfo, timeStampType);
            if (CellTracker.DEBUG) Log.i("onCellInfoChanged", "TimeStamp " + timeStamp + " TimeStampType " + timeStampTypeName);
          } catch (java.lang.reflect.InvocationTargetException e) {
            Log.e("onCellInfoChanged", "InvocatonTargetException " + e);
          } catch (final IllegalAccessException e) {
            Log.e("onCellInfoChanged", "IllegalAccessException " + e);
          }
        }

        if (cellInfo instanceof android.telephony.CellInfoLte) {
          final android.telephony.CellInfoLte cellInfoLte = (android.telephony.CellInfoLte) cellInfo;

          final android.telephony.CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
          // Each identity value of Integer.MAX_VALUE, meaning unavailable, becomes -1, in line
          // with the signal fields.
          tracker.networkMcc = cellIdentityLte.getMcc();
          if (tracker.networkMcc == Integer.MAX_VALUE) tracker.networkMcc = -1;
          tracker.networkMnc = cellIdentityLte.getMnc();
          if (tracker.networkMnc == Integer.MAX_VALUE) tracker.networkMnc = -1;
          tracker.lteTac = cellIdentityLte.getTac();
          if (tracker.lteTac == Integer.MAX_VALUE) tracker.lteTac = -1;
          tracker.lteCi = cellIdentityLte.getCi();
          if (tracker.lteCi == Integer.MAX_VALUE) tracker.lteCi = -1;
          tracker.ltePci = cellIdentityLte.getPci();
          if (tracker.ltePci == Integer.MAX_VALUE) tracker.ltePci = -1;
          else Log.e("onCellInfoChanged", "PCI: " + tracker.ltePci);

          if (CellTracker.DEBUG) Log.w("onCellInfoChanged", cellIdentityLte.toString());

          // The identity line is refreshed before the signal values are read, so it shows the new
          // identity with the older LTE signal values.
          tracker.updateLteCellLine();

          final android.telephony.CellSignalStrengthLte signalStrengthLte = cellInfoLte.getCellSignalStrength();

          int dBm = signalStrengthLte.getDbm();
          if (dBm == Integer.MAX_VALUE) dBm = -1;
          final int asuLevel = signalStrengthLte.getAsuLevel();
          final int signalLevel = signalStrengthLte.getLevel();
          // Timing advance from the API goes to lteTimingAdvance, while the string decoder below
          // writes its "ta" value to signalTimingAdvance.
          tracker.lteTimingAdvance = signalStrengthLte.getTimingAdvance();
          if (tracker.lteTimingAdvance == Integer.MAX_VALUE) tracker.lteTimingAdvance = -1;

          final String message = "dBm " + dBm + " ASU " + asuLevel + " Level " + signalLevel +
              " TA " + tracker.lteTimingAdvance;
          if (CellTracker.DEBUG) Log.i("onCellInfoChanged", "cellSignalStrength: " + message);

          // The string decoder may overwrite the LTE fields that onSignalStrengthsChanged filled
          // from its own text.
          decodeLteSignalString(signalStrengthLte.toString());

          if (CellTracker.DEBUG) Log.w("onCellInfoChanged", "cellSignalStrength: " + signalStrengthLte.toString());
          // Each LTE entry in the list refreshes the line and may write its own log row.
          tracker.updateLteLine();
          if (CellTracker.cellWriteEnabled && tracker.cellStream != null) tracker.writeCellRow(UpdateReason.CELLINFO);
        } else {
          // Entries that are not LTE are logged and then skipped.
          Log.e("onCellInfoChanged", "CellInfo is class " + cellInfo.getClass());
        }
      }
    }
  }

  /**
   * Pulls key=value tokens from the LTE signal text into the tracker. Only known keys are stored,
   * and Integer.MAX_VALUE becomes -1; tokens without "=" are ignored.
   */
  private void decodeLteSignalString(final String cellSignalStrengthStr) {
    if (CellTracker.DEBUG) Log.w("decodeSignalStrengthLte", cellSignalStrengthStr);
    try {
      final String[] fields = cellSignalStrengthStr.split(" ");
      for (final String field : fields) {
        if (field.contains("=")) {
          final String[] stringArray = field.split("=");
          // split drops trailing empty strings, so a token such as "ss=" gives one element and is
          // logged instead of being parsed.
          if (stringArray.length < 2) {
            Log.e("decodeSignalStrengthLte", "not key=value: " + field);
          } else {
            // Example: the token "rsrp=-95" sets lteRsrp to -95.
            switch (stringArray[0]) {
              case "ss":
                tracker.lteSs = Integer.parseInt(stringArray[1]);
                if (tracker.lteSs == Integer.MAX_VALUE) tracker.lteSs = -1;
                break;
              case "rsrp":
                tracker.lteRsrp = Integer.parseInt(stringArray[1]);
                if (tracker.lteRsrp == Integer.MAX_VALUE) tracker.lteRsrp = -1;
                break;
              case "rsrq":
                tracker.lteRsrq = Integer.parseInt(stringArray[1]);
                if (tracker.lteRsrq == Integer.MAX_VALUE) tracker.lteRsrq = -1;
                break;
              case "rssnr":
                tracker.lteRssnr = Integer.parseInt(stringArray[1]);
                if (tracker.lteRssnr == Integer.MAX_VALUE) tracker.lteRssnr = -1;
                break;
              case "cqi":
                tracker.lteCqi = Integer.parseInt(stringArray[1]);
                if (tracker.lteCqi == Integer.MAX_VALUE) {
                  tracker.lteCqi = -1;
                } else if (tracker.lteCqi != -1) {
                  Log.w("decodeSignalStrengthLte", "CQI: " + tracker.lteCqi);
                }
                break;
              case "ta":
                // The timing advance from this text goes to the same field that
                // onSignalStrengthsChanged fills from token 13.
                tracker.signalTimingAdvance = Integer.parseInt(stringArray[1]);
                if (tracker.signalTimingAdvance == Integer.MAX_VALUE) {
                  tracker.signalTimingAdvance = -1;
                } else {
                  Log.w("decodeSignalStrengthLte", "TA: " + tracker.signalTimingAdvance);
                }
                break;
              // Unknown keys are logged and left unparsed, so they never throw.
              default:
                Log.e("decodeSignalStrength", "Unknown " + field);
            }
          }
        }
      }
    } catch (java.lang.NumberFormatException e) {
      Log.e("SignalStrengthLte", "NumberFormatException " + e);
    } catch (java.lang.StringIndexOutOfBoundsException e) {
      Log.e("SignalStrengthLte", "StringIndexOutOfBounds " + e);
    } catch (java.lang.ArrayIndexOutOfBoundsException e) {
      Log.e("SignalStrengthLte", "ArrayIndexOutOfBoundsException " + e);
    }
    if (CellTracker.DEBUG)
      Log.i("decodeSignalStrengthLte", "ss " + tracker.lteSs + " rsrp " + tracker.lteRsrp +
          " rsrq " + tracker.lteRsrq + " rssnr " + tracker.lteRssnr + " cqi " +
          tracker.lteCqi + " ta " + tracker.signalTimingAdvance);
  }

  /**
   * Logs the data activity direction together with the current data connection state.
   */
  @Override
  public final void onDataActivity(final int direction) {
    // Only the four listed directions are logged. Any other value does nothing, and all logging
    // depends on DEBUG.
    switch (direction) {
      case android.telephony.TelephonyManager.DATA_ACTIVITY_INOUT: {
        final String message = "DATA_ACTIVITY_INOUT " + tracker.dataState;
        // The level depends on the state stored by onDataConnectionStateChanged: info when
        // connected, error otherwise.
        if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
          if (CellTracker.DEBUG) Log.i("onDataActivity", message);
        } else {
          if (CellTracker.DEBUG) Log.e("onDataActivity", message);
        }
      }
      break;
      case android.telephony.TelephonyManager.DATA_ACTIVITY_IN: {
        final String message = "DATA_ACTIVITY_IN " + tracker.dataState;
        if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
          if (CellTracker.DEBUG) Log.i("onDataActivity", message);
        } else {
          if (CellTracker.DEBUG) Log.e("onDataActivity", message);
        }
      }
      break;
      case android.telephony.TelephonyManager.DATA_ACTIVITY_OUT: {
        final String message = "DATA_ACTIVITY_OUT " + tracker.dataState;
        if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
          if (CellTracker.DEBUG) Log.i("onDataActivity", message);
        } else {
          if (CellTracker.DEBUG) Log.e("onDataActivity", message);
        }
      }
      break;
      case android.telephony.TelephonyManager.DATA_ACTIVITY_NONE: {
        final String message = "DATA_ACTIVITY_NONE " + tracker.dataState;
        if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
          if (CellTracker.DEBUG) Log.i("onDataActivity", message);
        } else {
          if (CellTracker.DEBUG) Log.e("onDataActivity", message);
        }
      }
      break;
    }
  }

  /**
   * Records the data connection state and network type, picks a sound for the
   * status update and clears the LTE signal values when not on LTE.
   */
  @Override
  public final void onDataConnectionStateChanged(final int state, final int networkType) {
    // Stays 0 for any state or network type not listed below, and is set to -1 when sound is
    // disabled; the value is passed to showToast.
    int pingSound = 0;
    super.onDataConnectionStateChanged(state, networkType);
    tracker.nowMs = System.currentTimeMillis();
    tracker.lastNetworkMs = tracker.nowMs;
    // networkType and dataState are read later by onSignalStrengthsChanged and onDataActivity.
    tracker.networkType = networkType;
    tracker.dataState = state;
    final String stateText = CellTracker.dataStateName(state) + " " + CellTracker.networkTypeName(networkType);
    if (CellTracker.soundEnabled) {
      if (!CellTracker.soundEnabled) pingSound = -1;
      else if (state == TelephonyManager.DATA_CONNECTED) {
        // Each listed network type maps to its own sound number; the disconnected case below uses
        // different numbers for the same types.
        switch (networkType) {
          case android.telephony.TelephonyManager.NETWORK_TYPE_LTE: // 13
            pingSound = 91;
            break;
          case TelephonyManager.NETWORK_TYPE_EHRPD: // 14
            pingSound = 90;
            break;
          case TelephonyManager.NETWORK_TYPE_1xRTT: // 7
            pingSound = 3;
            break;
          case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6
            pingSound = 6;
            break;
          default:
            break;
        }
      } else if (state == TelephonyManager.DATA_DISCONNECTED) {
        switch (networkType) {
          case TelephonyManager.NETWORK_TYPE_LTE:
            pingSound = 86;
            break;
          case TelephonyManager.NETWORK_TYPE_EHRPD:
            pingSound = 94;
            break;
          case TelephonyManager.NETWORK_TYPE_1xRTT:
            pingSound = 1;
            break;
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
            pingSound = 4;
            break;
          default:
            break;
        }
      }
    } else {
      pingSound = -1;
    }
    // The toast is shown for every call, whatever sound value was chosen.
    tracker.showToast(stateText, pingSound);
    if (CellTracker.DEBUG) Log.e("onDataConnectionState", stateText);

    // The five LTE signal values are cleared off LTE, so the row written next and the refreshed
    // lines carry -1 instead of old readings. Timing advance is not cleared.
    if (networkType != android.telephony.TelephonyManager.NETWORK_TYPE_LTE)
      tracker.lteSs = tracker.lteRsrp = tracker.lteRsrq = tracker.lteRssnr = tracker.lteCqi = -1;

    // The row is written after the clear, so it already holds the reset LTE values.
    if (CellTracker.cellWriteEnabled && tracker.cellStream != null) tracker.writeCellRow(UpdateReason.DATA);
    if (tracker.autoCenter) tracker.centerMap(false);

    // The EvDO and LTE lines are refreshed last, after the network type and the cleared values are
    // stored.
    tracker.updateEvdoLine();
    tracker.updateLteCellLine();
    tracker.updateLteLine();
  }
}
