/*
 * Builds a title-less dialog of seven text entries. A click on any entry starts PostActivity with
 * the "extra_post" extra set to a string resource specific to that entry, so PostActivity decides
 * what to show. The fragment keeps no state beyond its view references.
 */
package co.dravilor.app.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import co.dravilor.app.R;

// Lists help topics; each one opens its tutorial post.

public class TutorialsFragment extends DialogFragment {

    private TextView btnTour;
    private TextView btnMessages;
    private TextView btnDelete;
    private TextView btnComment;
    private TextView btnRate;
    private TextView btnCamera;
    private TextView btnSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the dialog installs the returned view itself.
        View v = inflater.inflate(R.layout.fragment_tutorials, container, false);

        btnTour = (TextView) v.findViewById(R.id.quick_tour);
        btnMessages = (TextView) v.findViewById(R.id.messages);
        btnDelete = (TextView) v.findViewById(R.id.delete);
        btnComment = (TextView) v.findViewById(R.id.comment);
        btnRate = (TextView) v.findViewById(R.id.rate);
        btnCamera = (TextView) v.findViewById(R.id.camera);
        btnSettings = (TextView) v.findViewById(R.id.settings);

        // All seven listeners have the same shape, differing only in the string resource passed. A
        // new topic needs a view id in the layout, a field, and a listener like these.
        btnTour.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), PostActivity.class);
                // PostActivity reads the post to open from the "extra_post" extra. The value is
                // taken from resources when the click happens, not when the view is created.
                intent.putExtra("extra_post", getString(R.string.app_help_post_tour));
                startActivity(intent);
            }
        });

        btnMessages.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), PostActivity.class);
                intent.putExtra("extra_post", getString(R.string.app_help_post_messages));
                startActivity(intent);
            }
        });

        btnDelete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), PostActivity.class);
                intent.putExtra("extra_post", getString(R.string.app_help_post_delete));
                startActivity(intent);
            }
        });

        btnComment.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), PostActivity.class);
                intent.putExtra("extra_post", getString(R.string.app_help_post_comment));
                startActivity(intent);
            }
        });

        btnRate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), PostActivity.class);
                intent.putExtra("extra_post", getString(R.string.app_help_post_rate));
                startActivity(intent);
            }
        });

        btnCamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), PostActivity.class);
                intent.putExtra("extra_post", getString(R.string.app_help_post_camera));
                startActivity(intent);
            }
        });

        btnSettings.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), PostActivity.class);
                intent.putExtra("extra_post", getString(R.string.app_help_post_settings));
                startActivity(intent);
            }
        });

        // This must run before the dialog installs its content view, which happens after
        // onCreateView returns, so calling it last here still works.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return v;
    }
}
