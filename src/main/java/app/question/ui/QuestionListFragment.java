/*
 * Lists questionnaires with a store filter, a reload button and a notification balloon. The
 * adapter reads the `questions` field directly, so loadQuestions reassigns that field and then
 * calls notifyDataSetChanged to redraw the list. pickerOpen blocks row taps and both header
 * buttons while a picker or detail screen is opening. It is cleared in onResume and on the primary
 * broadcast. Tapping a row pushes a QuestionDetailFragment, whose ready callback marks the item as
 * read and unflags it. Returning to this fragment refetches data only when the current company
 * code differs from the one recorded for questionnaires.
 */
package app.question.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.Membership;
import app.api.PushTicket;
import app.api.QuestionnaireItem;
import app.api.session.TaskRunner;
import app.core.CompanyFilterFragment;
import app.ui.base.BaseFragment;
import app.ui.base.SectionedAdapter;

import java.util.ArrayList;

import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.CLsenka0034.R;
import jp.drabelio.android.cl_smart.ModalActivity;
import jp.drabelio.android.cl_smart.base.BaloonLayout;

public class QuestionListFragment extends BaseFragment {
	/**
	 * Set when the filter picker or a detail screen opens; while set, taps, the left button and
	 * the right button are ignored.
	 */
	private boolean pickerOpen;
	/**
	 * The list the adapter shows; it is replaced, never changed in place, by onCreateView and
	 * loadQuestions.
	 */
	private ArrayList<QuestionnaireItem> questions;
    private ArrayList<PushTicket> notifications;

	private QuestionListAdapter adapter;

	/**
	 * -1 means no store filter; any other value indexes the user data's heads list.
	 */
	private int selectedIndex = -1;
	
	public QuestionListFragment() {
		this.primaryAction = CLApplication.ACTION_QUESTIONS;
        this.secondaryAction = CLApplication.ACTION_NEWESTS;
		this.titleRes = R.string.question_top_title;
		this.rightTextRes = R.string.company_status_filter_title;
		
		this.iconResId = R.drawable.reload2;
	}

    /**
     * Does nothing unless shouldShowInterstitial is true. It then reloads the type-four tickets
     * and, only when the question list has pending items, confirms each unconfirmed ticket. The
     * balloon is shown only if at least one ticket changed, so a second call with nothing new
     * leaves it alone.
     */
    private void markNotificationsRead() {
        if (!shouldShowInterstitial()) {
            return;
        }

        this.notifications = CLApplication.instance.getNewestList().typeFourTickets;

        if (CLApplication.instance.getQuestionList().hasPending()) {
            boolean mustRedraw = false;
            for (PushTicket t: this.notifications) {
                if (!t.isConfirmed()) {
                    t.setConfirmed(true);
                    mustRedraw = true;
                }
            }

            if (mustRedraw) {
                // Needs the view to exist, because getView() is dereferenced directly.
                BaloonLayout balloonLayout = (BaloonLayout)this.getView().findViewById(R.id.baloonLayout);
                balloonLayout.showBaloon();
            }
        }
    }

    /**
     * Both outcomes call requestClose; only success goes on to update notifications, so a failed
     * sync leaves ticket states untouched.
     */
    private void fetchData() {
        this.showProgress(R.string.common_getting_data_progress_message);

        TaskRunner fetch = new TaskRunner();

        fetch.syncQuestionnaires(new TaskRunner.Callback() {
            @Override
            public void onSuccess() {
                QuestionListFragment.this.requestClose();

                markNotificationsRead();
            }

            @Override
            public void onFailure() {
                QuestionListFragment.this.requestClose();
            }
        });
    }

    private void selectCurrentStore() {
        // With zero or one head nothing changes. With more heads, the title becomes the caption of
        // the head matching the current code, and the subtitle is set even when no head matches.
        if (CLApplication.instance.getUserData().heads.size() > 1) {
            ArrayList<Membership> me = CLApplication.instance.getUserData().heads;
            for (int i = 0; i < me.size(); i++) {
                Membership item = me.get(i);
                if (item.headCode.equals(CLApplication.instance.getCurrentCode())) {
                    this.setTitle(item.smartNameCaption);
                    break;
                }
            }

            this.setSubtitleRes(R.string.question_top_title);
        }
    }

    /**
     * When nothing is selected, a null head code is passed to filterByStore. The adapter is
     * notified only after onCreateView has created it.
     */
    private void loadQuestions(boolean checkSelection) {
        String headCode = null;

        if (this.selectedIndex != -1) {
            headCode = CLApplication.instance.getUserData().heads.get(this.selectedIndex).headCode;
        }

        this.questions = CLApplication.instance.getQuestionList().filterByStore(headCode);
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();

            if (checkSelection) {
                // Scrolls back to the first row. Any exception, such as a missing view before
                // onCreateView, is swallowed, so a failed scroll never stops the reload.
                try {
                    ListView listView = (ListView)this.getView().findViewById(R.id.commonListView);
                    listView.setSelection(0);
                }
                catch (Exception ignored) {
                }
            }
        }
    }
    @Override
    public void onPrimaryBroadcast(Intent intent) {
        // Clears the guard, calls requestClose, then reloads and scrolls to the top.
        this.pickerOpen = false;

		this.requestClose();

        loadQuestions(true);
    }
    @Override
    public void onSecondaryBroadcast(Intent intent) {
		// Reloads without moving the scroll position, then refreshes the ticket state.
		loadQuestions(false);

        markNotificationsRead();
    }
	@Override
	public void onRightItemsClick() {
		if (this.pickerOpen) {
			return;
		}
		// Blocks a second picker until onResume or the primary broadcast clears the flag again.
		this.pickerOpen = true;

		CompanyFilterFragment picker = new CompanyFilterFragment();
		picker.setSelectedId(this.selectedIndex);
		picker.setListener(new CompanyFilterFragment.CompanyFilterListener() {
			@Override
			public void onSelected(int selectedId) {
				// Reloads only on a real change. For example, if selectedIndex is 2 and the picker
				// returns 2, nothing happens; if it returns -1, the full list loads and the
				// default title is restored.
				if (selectedIndex != selectedId) {
					selectedIndex = selectedId;

					loadQuestions(true);

					if (selectedId != -1) {
                        setTitle(CLApplication.instance.getUserData().heads.get(selectedId).joinTradeNames());
					}
					else {
						setTitle(null);
						setTitleRes(R.string.question_top_title);
					}
				}
			}

			@Override
			public void onCancel() {
			}
		});

		ModalActivity.start(getActivity(), picker);
	}

	@Override
	public BaseFragment getNextFragment(boolean animateOut) {
		// Hides the balloon when another screen is pushed. Returning null leaves the choice of
		// screen to BaseFragment.
		if (this.getView() != null) {
			View baloonLayout = this.getView().findViewById(R.id.baloonLayout);
			baloonLayout.setVisibility(View.GONE);
		}

		return null;
	}
	@Override
	public BaseFragment getPreviousFragment(boolean animateOut) {
        // Progress is shown whenever the question list is enabled, before the branch on the
        // company code is taken.
        if (CLApplication.instance.getQuestionList().enabled) {
            this.showProgress(R.string.common_getting_data_progress_message);
        }

        // The codes are compared with != rather than equals, so this branch runs whenever the two
        // references differ. When it runs, the header is rebuilt and data is refetched, and then
        // the questionnaire company code is recorded so the next return skips the refetch.
        if (CLApplication.instance.getQuestionCompanyCode() != CLApplication.instance.getCurrentCode()) {
			this.goBack();

            selectCurrentStore();

			fetchData();

			CLApplication.instance.setQuestionCompanyCode(CLApplication.instance.getCurrentCode());
		}
        else {
            // Same company: no refetch is needed, so only the notification state is refreshed.
            markNotificationsRead();
        }
		return null;
	}
	@Override
	public void onLeftItemsClick() {
		if (this.pickerOpen) {
			return;
		}

        // Acts as the reload button: the data is refetched and the balloon is hidden right away,
        // before the fetch completes.
        fetchData();

		BaloonLayout baloonLayout = (BaloonLayout)this.getView().findViewById(R.id.baloonLayout);
		baloonLayout.hideBaloon();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Hides the balloon while paused, so a stale balloon is not visible on return; this needs
		// the view to exist.
		this.getView().findViewById(R.id.baloonLayout).setVisibility(View.GONE);
	}
	@Override
	public void onResume() {
		super.onResume();

		// Clearing the guard here lets rows and buttons respond again once the fragment is back in
		// the foreground.
		this.pickerOpen = false;

        markNotificationsRead();
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View contentView = inflater.inflate(R.layout.fragment_common_list, container, false);

        TextView titleTextView = (TextView)contentView.findViewById(R.id.baloonTitleTextView);
        titleTextView.setText(R.string.baloon_question_title);

        // The list starts unfiltered whatever selectedIndex holds; the filter is applied only
        // through loadQuestions.
        this.notifications = CLApplication.instance.getNewestList().typeFourTickets;
		this.questions = CLApplication.instance.getQuestionList().questionnaires;
		this.adapter = new QuestionListAdapter(this.getActivity());

		ListView listView = (ListView)contentView.findViewById(R.id.commonListView);
		listView.setAdapter(this.adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (pickerOpen) {
					return;
				}
				// Set before pushing the detail screen, so a quick second tap cannot open a second
				// detail screen.
				pickerOpen = true;

                final QuestionnaireItem item = questions.get(position);
				QuestionDetailFragment detail = new QuestionDetailFragment();

				detail.setQuestion(item);
				detail.setListener(new QuestionDetailFragment.OnReadyListener() {
					@Override
					public void onReady(QuestionDetailFragment fragment, QuestionnaireItem question) {
						// Called once, on the first finished load of the form page. An unread item
						// becomes read, and a flagged item is unflagged and its cached ticket
						// checked. The list redraws only if either state changed.
						requestClose();

                        boolean mustRedraw = false;
						if (!question.ref) {
                            question.ref = true;
                            mustRedraw = true;
						}
                        if (question.flagged) {
                            question.flagged = false;

                            // The weak cache may hold no ticket for this question, and in that
                            // case only the flag is cleared.
                            PushTicket first = CLApplication.instance.getQuestionList().weakCache.get(question);
                            if (first != null) {
                                first.setChecked(true);
                            }

                            mustRedraw = true;
                        }
                        if (mustRedraw) {
						    adapter.notifyDataSetChanged();
                        }
					}
				});
                pushFragment(detail);
			}
		});

		LayoutInflater linflater = this.getActivity().getLayoutInflater();
        // The footer is passed as not selectable, so taps on it never reach the item listener.
        listView.addFooterView(linflater.inflate(R.layout.row_list_footer, null),null,false);
		
		return contentView;
	}

	/**
	 * Exposes a single untitled section with one row per entry in `questions`, all of one view
	 * type.
	 */
	public class QuestionListAdapter extends SectionedAdapter {
		public QuestionListAdapter(Context context) {
			super(context);
		}

		@Override
		public int getSectionCount() {
			return 1;
		}
		@Override
		public int getChildCount(int sectionIndex) {
            return questions.size();
		}

		@Override
		public String getSectionTitle(int sectionIndex) {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public int getItemType(ListRow item) {
			return 0;
		}

		@Override
		public boolean isItemEnabled(ListRow item) {
			// Rows for answered questions are disabled, so those questionnaires cannot be opened
			// again.
			return !questions.get(item.itemIndex).answer;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getItemView(ListRow item, View rowView, ViewGroup parent) {
			// Rows are recycled, so each branch below resets visibility, background and icon to
			// keep a reused row from showing a previous entry's state.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.row_question, null);
			}

			QuestionnaireItem entry = questions.get(item.itemIndex);
			
			TextView textView = (TextView)rowView.findViewById(R.id.titleTextView);
			textView.setText(entry.title);
			
			textView = (TextView)rowView.findViewById(R.id.termTextView);
			textView.setText(getString(R.string.question_term_format, entry.formatDateWithWeekday(entry.endDate)));
			
			textView = (TextView)rowView.findViewById(R.id.benefitTextView);
			if (entry.incentive == 0) {
				// INVISIBLE keeps the row's layout space, unlike the GONE used on the detail
				// screen.
				textView.setVisibility(View.INVISIBLE);
			}
			else {
				textView.setVisibility(View.VISIBLE);
				textView.setText(getString(R.string.question_point_present_format, entry.incentive));
			}
			
			textView = (TextView)rowView.findViewById(R.id.questionDoneTextView);
			ImageView disclosureIcon = (ImageView)rowView.findViewById(R.id.disclosureImageView);
			if (entry.answer) {
				textView.setVisibility(View.VISIBLE);
				disclosureIcon.setVisibility(View.GONE);
				
				rowView.setBackgroundResource(R.drawable.row_done_bg);
			}
			else {
				textView.setVisibility(View.GONE);
				disclosureIcon.setVisibility(View.VISIBLE);

                // Clears the tint left by an earlier unread rendering before the background is
                // swapped.
                if (rowView.getBackground() != null) {
                    rowView.getBackground().clearColorFilter();
                }

                if (!entry.ref) {
					rowView.setBackgroundResource(R.drawable.row_unread_bg);

					// Unread rows get the unread background tinted with the configured main color.
					tintDrawable(rowView.getBackground(), CLApplication.getColorConfig().getMainColor());
				}
                else {
					rowView.setBackgroundResource(R.drawable.row_normal_bg);
				}

				// Flagged entries show the "new" arrow until their detail page first finishes
				// loading.
				if (entry.flagged) {
                    disclosureIcon.setImageResource(R.drawable.cell_arrow_new);
				}
                else {
					disclosureIcon.setImageResource(R.drawable.cell_arow);
				}
			}
			
			return rowView;
		}		
	}
}
