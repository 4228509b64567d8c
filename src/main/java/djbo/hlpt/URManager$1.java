package djbo.hlpt;

/**
 * This class has no fields or methods and is not referenced here.
 */
class URManager$1 {}
