package talmelia.pro.library;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import talmelia.pro.library.commons.AppUtils;

public class GPSWaitingFragment extends Fragment
{
    public ObjectAnimator colorAnimator;
    TextView statusText;

    /**
     * Requires that onActivityCreated has already created the animator; otherwise this throws. end() stops the
     * infinite repeat.
     */
    public void stopAnimation()
    {
        colorAnimator.end();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The animator targets statusText as it stands when this runs, and statusText is assigned
        // in onCreateView. It fades white to green over 1000 ms and back, forever, a 2 s cycle.
        // ArgbEvaluator blends each color channel separately; plain int interpolation would not.
        colorAnimator = ObjectAnimator.ofInt(statusText, "textColor", Color.parseColor("#ffffff") , Color.parseColor("#00cc00"));
        colorAnimator.setDuration(1000);
        colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimator.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(LayoutIds.gps_waiting_fragment, container, false);

        statusText = (TextView) v.findViewById(ViewIds.waiting_text);
        statusText.setTypeface(AppUtils.mainTypeface);

        TextView asSoonAsAvailableText = (TextView) v.findViewById(ViewIds.as_soon_as_available_text);
        asSoonAsAvailableText.setTypeface(AppUtils.mainTypeface);

        return v;
    }



    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }
}
