/*
 * Runs one or two glasses commands on a background thread: it can send a play state and it can
 * read color movie metadata, each chosen by a bit in the type of the single parameter object. The
 * parameter supplies the GlassesCommunication link, the PlayStateData and the
 * ColorMovieMetaDataParam. The result carries those same two objects back, together with the bits
 * of the steps that finished and an error code that is 0 when nothing failed.
 */
package pl.selletor.hu.glasses.communication;

import android.content.Context;
import android.os.AsyncTask;

import java.io.Serializable;

import pl.selletor.hu.glasses.models.ColorMovieMetaData.ColorMovieMetaDataParam;
import pl.selletor.hu.glasses.models.PlayStateData;

public class SetPlayStateTask extends AsyncTask<SetPlayStateTask.SetPlayStateTaskParam, Integer, SetPlayStateTask.SetPlayStateTaskReturnValue> {
    private static final String TAG = SetPlayStateTask.class.getSimpleName();

    /**
     * Bit flags for the type field; a type of 3 asks for both steps, and the play state is then
     * sent before the metadata is read.
     */
    public static final int TYPE_SET_PLAY_STATE = 1;
    public static final int TYPE_GET_META_DATA = 2;

    /**
     * Kept after doInBackground returns, so subclasses can still reach the inputs of the run.
     */
    protected SetPlayStateTaskParam mSetPlayStateTaskParam;

    @Override
    protected SetPlayStateTask.SetPlayStateTaskReturnValue doInBackground(SetPlayStateTaskParam... setPlayStateTaskParams) {
        int param_count = setPlayStateTaskParams.length;
        mSetPlayStateTaskParam = setPlayStateTaskParams[0];
        GlassesCommunication glassesCommunication = mSetPlayStateTaskParam.glassesCommunication;
        PlayStateData playStateData = mSetPlayStateTaskParam.playStateData;
        int type = mSetPlayStateTaskParam.type;
        ColorMovieMetaDataParam colorMovieMetaDataParam = mSetPlayStateTaskParam.colorMovieMetaDataParam;
        // The result starts with no finished steps and code 0, and each step adds its bit only
        // after its command returns; for example, a type of 3 whose metadata read throws ends with
        // type 1 and ERROR_DEVICE_COMMUNICATION.
        SetPlayStateTaskReturnValue returnValue = new SetPlayStateTaskReturnValue(0, playStateData, colorMovieMetaDataParam, 0);
        // With more than one parameter nothing is sent, and the result carries ERROR_INTERNAL.
        if (param_count == 1) {
            try {
                if ((type & TYPE_SET_PLAY_STATE) != 0) {
                    glassesCommunication.commandSetPlayState(playStateData);
                    returnValue.type += TYPE_SET_PLAY_STATE;
                }
                if ((type & TYPE_GET_META_DATA) != 0) {
                    // The protocol version is queried on every metadata request; a version of 2 or
                    // lower selects the V2 command, and any newer version uses the other one.
                    DeviceVersion deviceVersion = glassesCommunication.commandGetVersionNumber();
                    if (deviceVersion.protocolVersion <= 2) {
                        glassesCommunication.commandGetColorMovieMetaDataV2(1, colorMovieMetaDataParam);
                    }
                    else {
                        glassesCommunication.commandGetColorMovieMetaData(1, colorMovieMetaDataParam);
                    }
                    returnValue.type += TYPE_GET_META_DATA;
                }
            } catch (Exception e) {
                // Any exception stops the remaining steps, but the play state and metadata objects
                // are still returned with the error code.
                e.printStackTrace();
                returnValue.returnValue = GlassesCommunication.ERROR_DEVICE_COMMUNICATION;
            }
        }
        else {
            returnValue.returnValue = GlassesCommunication.ERROR_INTERNAL;
        }
        return returnValue;
    }

    /**
     * Input bundle; a null glassesCommunication with any type bit set ends in
     * ERROR_DEVICE_COMMUNICATION, because the NullPointerException is caught like a link failure.
     */
    public static class SetPlayStateTaskParam {
        public GlassesCommunication glassesCommunication = null;
        public Context context = null;
        public int type = 0;
        public PlayStateData playStateData = null;
        public ColorMovieMetaDataParam colorMovieMetaDataParam = null;

        public SetPlayStateTaskParam(int type, PlayStateData playStateData, ColorMovieMetaDataParam colorMovieMetaDataParam, Context context, GlassesCommunication glassesCommunication) {
            this.type = type;
            this.playStateData = playStateData;
            this.context = context;
            this.glassesCommunication = glassesCommunication;
            this.colorMovieMetaDataParam = colorMovieMetaDataParam;
        }
    }

    /**
     * type is the sum of the bits of the finished steps, and returnValue is 0 or a
     * GlassesCommunication error code.
     */
    public static class SetPlayStateTaskReturnValue implements Serializable {
        public int type = 0;
        public PlayStateData playStateData = null;
        public int returnValue = 0;
        public ColorMovieMetaDataParam colorMovieMetaDataParam = null;

        public SetPlayStateTaskReturnValue(int type, PlayStateData playStateData, ColorMovieMetaDataParam colorMovieMetaDataParam, int returnValue) {
            this.type = type;
            this.playStateData = playStateData;
            this.colorMovieMetaDataParam = colorMovieMetaDataParam;
            this.returnValue = returnValue;
        }
    }
}
