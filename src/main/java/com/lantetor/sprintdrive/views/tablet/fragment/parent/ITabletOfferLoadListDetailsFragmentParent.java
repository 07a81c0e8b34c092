/*
 * Lets a child fragment ask its parent for the current offer load details item.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.parent;

import com.lantetor.sprintdrive.models.OfferLoadDetailsItem;

public interface ITabletOfferLoadListDetailsFragmentParent {
    OfferLoadDetailsItem getCurrentItem();
}
