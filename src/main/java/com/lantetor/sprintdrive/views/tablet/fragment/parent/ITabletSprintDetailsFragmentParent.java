/*
 * Lets a child fragment ask its parent for the current package.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.parent;

import com.lantetor.sprintdrive.models.PackageDataModel;

public interface ITabletSprintDetailsFragmentParent {
    PackageDataModel getCurrentPackage();
}
